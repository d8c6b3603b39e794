/*
 * Robolectric tests of the MRT tab, driven as a user would. openMrtTab launches the app, selects
 * tab 3 and waits until the train status text has been fetched; each later step acts on the
 * activity field it sets. Helpers choose stations by spinner position, collect the texts of a view
 * tree in order, build two-finger pinch events, and read the x-scale of an image matrix. Some
 * tests point DataMallServer at other data files to produce a disruption or a failed fetch, and
 * the @After step puts back the default file.
 */
package com.brimetia.sgtransport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.DataMallServer;

/** The MRT tab as a user drives it: route planner, taps on the route, train status, system map. */
@RunWith(RobolectricTestRunner.class)
public class MrtTabTest {
    /**
     * Set by openMrtTab; pick, planRoute and the tests look views up through it.
     */
    private MainActivity activity;

    @BeforeClass
    public static void startServers() throws Exception {
        MainActivityTest.startServers();
    }

    @After
    public void defaultData() {
        // Runs after every test, so a data file switched by one test does not leak into the next.
        DataMallServer.setDataFile("stubs/server/datamall.json");
    }

    /** Starts the app, selects the MRT tab and waits for the train status it fetches. */
    private void openMrtTab() throws InterruptedException {
        activity = MainActivityTest.launch();
        ((TabLayout) activity.findViewById(R.id.idMainTabLayout)).getTabAt(3).select();
        // The status text is filled only when the fetch completes, so a non-empty text means the
        // tab has loaded.
        MainActivityTest.waitFor(() -> ((TextView) activity.findViewById(R.id.idMRTStatusText)).length() > 0);
    }

    /** Picks a station in a spinner, as its drop-down does. */
    private void pick(int spinnerId, String station) {
        Spinner spinner = activity.findViewById(spinnerId);
        // The adapter position of the station name becomes the spinner selection, the same change
        // a tap in the drop-down makes.
        spinner.setSelection(((ArrayAdapter<String>) spinner.getAdapter()).getPosition(station));
        // The selection listener and the redraw it starts are posted, so the clock is moved on
        // before the result is read.
        settle();
    }

    /** Opens the MRT tab and plans Orchard to Raffles Place. */
    private ViewGroup planRoute() throws InterruptedException {
        openMrtTab();
        pick(R.id.idMRTSourceSpinner, "Orchard");
        pick(R.id.idMRTDestinationSpinner, "Raffles Place");
        // This layout holds the drawn route, one child per boarding station, ride, change or
        // destination.
        return activity.findViewById(R.id.idMRTLinearLayout1Main);
    }

    /** Lets a second pass, with the layout it brings. */
    private static void settle() {
        // idleFor moves the clock and runs every task that falls due, including the layout pass a
        // redraw requests.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The texts of the text views under a view, in order. */
    private static List<String> texts(View view) {
        // A pre-order walk: a view's own text comes before those of its children, and child order
        // follows the layout.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Two fingers on the view: their distance apart when the second touches, then at each move. */
    private static void pinch(View view, float... spans) {
        // Two pointers with ids 0 and 1 (the first keeps the default id 0) for a two-finger
        // gesture.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        for (int i = 0; i < spans.length; i++) {
            // The fingers sit symmetrically around x = 100, so their distance apart equals the
            // span; a span of 200 puts them at 0 and 200.
            at[0].x = 100 - spans[i] / 2;
            at[1].x = 100 + spans[i] / 2;
            // The first event is the second finger touching down, with its pointer index 1 shifted
            // into the action; each later span is a move.
            int action = i > 0 ? MotionEvent.ACTION_MOVE
                    : MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // The event time is the index i, so the events come in order, each 1 ms after the
            // last.
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // A single-pointer ACTION_UP ends the gesture, so the next pinch starts fresh.
        view.dispatchTouchEvent(MotionEvent.obtain(0, spans.length, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        // The view's image matrix is a 3×3 array; MSCALE_X is its horizontal scale factor.
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void spinnersDrawTheRouteAndTheCheckboxRedrawsIt() throws Exception {
        ViewGroup route = planRoute();
        // Board at Orchard, ride 3 stops, change at City Hall (5 min), ride 1 stop
        List<String> drawn = Arrays.asList("Orchard", "NS Line\n -> Somerset\n\n\n\n3 stops (7 min)",
                "1. Somerset (2)\n2. Dhoby Ghaut (4)\n", "City Hall", "EW Line\n -> Raffles Place\n\n\n\n1 stops (2 min)",
                "", "Raffles Place", "Total 4 stops (14 min)");
        // The ride times add up to the total: 7 min + 5 min change + 2 min = 14 min, and 3 + 1 = 4
        // stops.
        assertEquals(drawn, texts(route));
        assertEquals(View.VISIBLE, route.getVisibility());

        // "Fewer changes" reweighs the interchange edges and redraws: the same route (no way round
        // a change in this network), the same minutes.
        View board = route.getChildAt(0);
        // The checkbox rebuilds the route views, so the first child is a new object even though
        // every text is the same.
        activity.findViewById(R.id.idMRTCheckBox).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotSame(board, route.getChildAt(0));
        assertEquals(drawn, texts(route));

        // The same station for both draws nothing
        board = route.getChildAt(0);
        // With source equal to destination the old views stay: the first child is the very same
        // instance.
        pick(R.id.idMRTSourceSpinner, "Raffles Place");
        assertSame(board, route.getChildAt(0));
    }

    @Test
    public void tapsOnTheRouteShowTheMapNavigateAndListTheStops() throws Exception {
        ViewGroup route = planRoute();
        // The second child is the first ride; its children 2 and 3 are the tappable header and the
        // list of stops, which starts hidden.
        ViewGroup ride = (ViewGroup) route.getChildAt(1);
        View header = ride.getChildAt(2), stops = ride.getChildAt(3);
        header.performClick();
        assertEquals(View.VISIBLE, stops.getVisibility());
        // Tapping the open stop list hides it again.
        stops.performClick();
        assertEquals(View.GONE, stops.getVisibility());

        // The fifth child is the destination station, whose second child carries the station's
        // LatLng as its tag.
        ViewGroup last = (ViewGroup) route.getChildAt(4);
        LatLng at = (LatLng) last.getChildAt(1).getTag();
        // Latitude and longitude are compared as one sum.
        assertEquals(1.2840 + 103.8515, at.latitude + at.longitude, 1e-9);
        last.getChildAt(1).performClick();
        // The navigate button starts Google Maps navigation to those coordinates with walking mode
        // (mode=w).
        assertEquals("google.navigation:q=" + at.latitude + "," + at.longitude + "&mode=w",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Tapping the station name switches to the map page (index 1) and moves the camera there;
        // waitFor polls until the map reports that target.
        last.getChildAt(0).performClick();
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.idMapView)).getMapAsync(ready -> map[0] = ready);
        MainActivityTest.waitFor(() -> map[0] != null && map[0].getCameraPosition().target.latitude == at.latitude
                && map[0].getCameraPosition().target.longitude == at.longitude);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.idMainViewPager)).getCurrentItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRouteTrackRedrawnSmallerKeepsNoOldShape() {
        // The track is drawn first into a 100-pixel-wide bitmap and then into a 50-pixel one.
        RoundedRectView track = new RoundedRectView(RuntimeEnvironment.getApplication(), Color.RED, 8f, 0f);
        Bitmap wide = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        Bitmap narrow = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        track.onDraw(new Canvas(wide));
        track.onDraw(new Canvas(narrow));
        // The narrow bitmap is filled at its centre and clear at its top-right corner, so the
        // second draw follows the narrow canvas size, not the first one's.
        assertEquals(Color.RED, narrow.getPixel(25, 20));
        assertEquals(0, Color.alpha(narrow.getPixel(47, 0)));  // beyond its rounded corner
    }

    @Test
    public void statusShowsNormalServicesOrTheDisruption() throws Exception {
        openMrtTab();
        TextView status = activity.findViewById(R.id.idMRTStatusText);
        // Under the default data the status reads normal and is shown in dark green.
        assertEquals("Normal train services", status.getText().toString());
        assertEquals(activity.getColor(R.color.darkgreen), status.getCurrentTextColor());

        // With the disruption data, the status button fetches again and the text turns red.
        DataMallServer.setDataFile("src/test/resources/datamall-disruption.json");
        activity.findViewById(R.id.idMRTStatusButton).performClick();
        MainActivityTest.waitFor(() -> status.getText().toString().equals("Train service disruption"));
        assertEquals(activity.getColor(R.color.red), status.getCurrentTextColor());
        ViewGroup panel = activity.findViewById(R.id.idMRTLinearLayout2Main);
        List<String> shown = texts(panel);
        // The panel lists the affected line, direction, stations, free bus stations and messages,
        // in the order of these texts.
        assertEquals(Arrays.asList("Affected Segments", "Line", "North South Line", "Direction", "Marina South Pier",
                "Stations", "NS22,NS23,NS24,NS25", "Free Public Bus", "NS22,NS23,NS24,NS25", "Messages",
                "1002hrs: NSL - Track fault."), shown);

        // The stand-in fails (no data file): an empty answer, here fetched at once
        DataMallServer.setDataFile("missing.json");
        // AsyncTask work now runs on the calling thread, so one idle of the looper finishes the
        // fetch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.findViewById(R.id.idMRTStatusButton).performClick();
        shadowOf(getMainLooper()).idle();
        // The failed fetch leaves the panel showing the earlier disruption texts.
        assertEquals(shown, texts(panel));
    }

    @Test
    public void showMapTogglesTheSystemMapFittedToTheScreenWidth() throws Exception {
        openMrtTab();
        TextView button = activity.findViewById(R.id.idMRTShowMapButton);
        ImageView map = activity.findViewById(R.id.idMRTMapImageView);
        int[] planner = {R.id.idMRTFromLayout, R.id.idMRTToLayout, R.id.idMRTScrollView};
        // Show map hides the three planner parts and shows the system map image.
        button.performClick();
        settle();
        assertEquals(View.VISIBLE, map.getVisibility());
        for (int id : planner) assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        assertEquals("Hide map", button.getText().toString());
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        // The map is scaled so that its drawn width is 95% of the screen width: scale × intrinsic
        // width = 0.95 × widthPixels.
        assertEquals(0.95f * screen.widthPixels, scale(map) * map.getDrawable().getIntrinsicWidth(), 0.01f);

        // A second click restores the planner and the button's "Show map" label.
        button.performClick();
        assertEquals(View.GONE, map.getVisibility());
        for (int id : planner) assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        assertEquals("Show map", button.getText().toString());
    }

    @Test
    public void tappedMapOpensAPopupThatZoomsFromATenthToFiveTimes() throws Exception {
        openMrtTab();
        activity.findViewById(R.id.idMRTShowMapButton).performClick();
        // Runs twice, to check that a dismissed popup opens again on the next tap.
        for (int open = 0; open < 2; open++) {
            activity.findViewById(R.id.idMRTMapImageView).performClick();
            shadowOf(getMainLooper()).idle();
            DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_mrt_map");
            assertTrue(popup.getDialog().isShowing());
            ImageView image = (ImageView) popup.getView();
            // Each pinch changes the span far enough to pass a limit: 200 to 4000 is a 20× spread,
            // and 20000 to 200 a 100× squeeze, so the scale stops at 5 and then at 0.1.
            pinch(image, 200, 400, 4000);
            assertEquals(5, scale(image), 1e-6);
            pinch(image, 20000, 19000, 200);
            assertEquals(0.1, scale(image), 1e-6);
            // Closed, it opens again on the next tap
            popup.dismiss();
            shadowOf(getMainLooper()).idle();
        }
    }
}
