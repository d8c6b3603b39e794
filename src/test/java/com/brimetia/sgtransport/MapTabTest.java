/*
 * Drives MainActivity's Map, List and MRT tabs through Robolectric's location, connectivity,
 * permission and settings shadows. The app gets one location at LAT, LNG, either as the last known
 * network location before launch or as a simulated reading after the locate button. Map markers
 * are read as child views of the map view, titled by their content description, and tapped through
 * find and tapMarker. tab and idle advance the main looper, with a second of looper time where the
 * app ignores early taps or needs posted work done. setUp stores preferences that keep an extra
 * dialog and the timed popup refresh out of the way, and tearDown resets static flags that outlive
 * the activity.
 */
package com.brimetia.sgtransport;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static com.brimetia.sgtransport.MainActivityTest.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.*;
import android.net.*;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.LatLng;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.time.Duration;
import java.util.*;
import java.util.function.Predicate;

/** The Map tab and locating, driven from MainActivity through the Maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest {
    // Stop 09038; of the shipped stops only 09022 and 09019 are within 0.3 km of it.
    private static final double LAT = 1.303, LNG = 103.8352;
    /**
     * Expected marker titles in order: the user's marker "You", then the stops; the List tab shows
     * the same three stops as groups.
     */
    private static final List<String> NEAR = asList("You", "Orchard Stn/Tang Plaza", "Ngee Ann City", "Opp Ngee Ann City");
    private Context context;
    private MainActivity activity;
    private ShadowLocationManager locations;

    @BeforeClass
    public static void startServers() throws Exception {
        MainActivityTest.startServers();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        locations = shadowOf(context.getSystemService(LocationManager.class));
        // No what's-new dialog, no timed refresh of the stop popup.
        context.getSharedPreferences("USERINFO", 0).edit().putInt("VERSIONCODE", 24).putBoolean("GENAUTOREFRESH", false).commit();
    }

    @After
    public void tearDown() {
        // These statics outlive each activity, so a locate request or accuracy setting from one
        // test would otherwise carry into the next.
        MainActivity.locateRequested = false;
        AppConfig.lowLocationAccuracy = false;
        AppConfig.autoRefresh = true;
    }

    @Test
    public void mapReadyShowsTheStopsAroundTheLastFix() throws Exception {
        launchAtLastFix(); // the ready map asks for them (message 10)
    }

    @Test
    public void locateMeShowsYouAndTheStopsNearOnMapAndList() throws Exception {
        launch();
        activity.findViewById(R.id.idMainFAB).performClick();
        // The location is simulated only after the press, with no last known location set, so the
        // stops come from the new reading.
        locations.simulateLocation(fix());
        waitFor(() -> markers().equals(NEAR));
        tab(2);
        assertEquals(3, stopList().getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void locateMeAsksForPermissionAndLocatesOnceGranted() throws Exception {
        activity = MainActivityTest.launch();
        // The request made at startup is kept so that the one the button makes can be told apart
        // from it.
        PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        activity.findViewById(R.id.idMainFAB).performClick();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(atStart, request);
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        grant();
        // new int[3] holds three zeros, and 0 is PERMISSION_GRANTED, so each requested permission
        // reads as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[3]);
        locations.simulateLocation(fix());
        waitFor(() -> markers().equals(NEAR));
    }

    @Test
    public void locationOffShowsInfoDialogWithDoNotAskAgain() {
        // Mode 0 is LOCATION_MODE_OFF.
        setLocationMode(0);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.strLocationOff), shadowOf(dialog).getTitle().toString());
        CheckBox box = dialog.findViewById(R.id.idAlertDialogCB);
        assertEquals(text(R.string.strDoNotAskAgain), box.getText().toString());
        // Ticks the box before OK; the recreate check below relies on it.
        box.performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.idMainFAB).performClick();
        // With location off, the button only shows a toast.
        assertEquals(text(R.string.strCannotDoLocatePos), ShadowToast.getTextOfLatestToast());
        activity.onMessage(22, new android.os.Bundle());  // stops around the last fix: there is none
        // The map marks the unknown position as location off.
        tab(1);
        assertEquals(asList(text(R.string.strLocationOff)), markers());
        // Not asked again when the activity starts anew (the screen turns).
        activity.recreate();
        idle(0);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noNetworkShowsAlertAndItsTimerRetries() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // Kept so the same network can be restored later.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix());
        launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.strWifiOff), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(1000);
        // A second later the latest alert is still the same one, so no new alert opened while
        // offline.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(manager).setActiveNetworkInfo(network);
        // Restoring the network lets the next timed retry go through.
        idle(1000);
        // The retry read the last fix: the map centres there.
        tab(1);
        assertEquals(LAT, map().getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void tappingAStopOpensItsPopupWhenCameraSettles() throws Exception {
        launchAtLastFix();
        TextView title = tapMarker("Opp Ngee Ann City").findViewById(R.id.idBusStopMainText);
        assertEquals("Opp Ngee Ann City", title.getText().toString());
        // The camera moved to the tapped stop's latitude, 1.3019, away from LAT 1.303.
        assertEquals(1.3019, map().getCameraPosition().target.latitude, 1e-9);

        // A stop code searched on the map opens that stop's popup once the camera settles.
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_bus_stop")).dismiss();
        tab(1);
        ((EditText) activity.findViewById(R.id.idMainEditText)).setText("09038");
        activity.findViewById(R.id.idMainImageButton).performClick();
        // The popup opens only once the camera settles, so the test waits for it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("fragment_bus_stop") != null);
        title = activity.getSupportFragmentManager().findFragmentByTag("fragment_bus_stop").getView().findViewById(R.id.idBusStopMainText);
        assertEquals("Ngee Ann City", title.getText().toString());
    }

    @Test
    public void draggingLoadsStopsInViewButNoneOver1_5Km() throws Exception {
        launchAtLastFix();
        drag(-559, -373); // to stop 09048, 0.4 km south-east
        waitFor(() -> markers().contains("Somerset Stn"));
        // The stop near the start is gone, so the markers follow the dragged view.
        assertFalse(markers().contains("Ngee Ann City"));
        // Zoomed out, as a pinch would: a drag then loads no stops.
        GoogleMap map = map();
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 14f));
        drag(-50, 0);
        waitFor(() -> markers().equals(asList("You")));
    }

    @Test
    public void stopLocateButtonAndMrtStationCentreTheMap() throws Exception {
        launchAtLastFix();
        ViewPager pager = activity.findViewById(R.id.idMainViewPager);
        tab(2);
        // The locate button of the first stop group in the List tab switches to the Map tab (item
        // 1) and centres on latitude 1.3042.
        stopList().getChildAt(0).findViewById(R.id.idListHeaderLocate).performClick();
        waitFor(() -> markers().equals(asList("You", "Orchard Stn/Tang Plaza", "Ngee Ann City")));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1.3042, map().getCameraPosition().target.latitude, 1e-9);

        ((ViewGroup) mrtStation("Somerset").getParent()).getChildAt(0).performClick();
        waitFor(() -> markers().equals(asList("You", "Somerset Stn", "313@Somerset")));
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void navigationStartsMapsAppOrToastsWithLocationOff() throws Exception {
        setLocationMode(0);
        launchAtLastFix();
        View route = tapMarker("Ngee Ann City").findViewById(R.id.idBusStopRoute);
        route.performClick();
        // With location off, the route button only shows a toast.
        assertEquals(text(R.string.strUnableToRoute), ShadowToast.getTextOfLatestToast());
        setLocationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        route.performClick();
        // With location on, the intent goes to the stop at LAT, LNG in walking mode.
        assertNavigatesTo("1\\.303,103\\.8352");
        mrtStation("Somerset").performClick();
        // The station label's LatLng gives the target, matched loosely beyond three decimals.
        assertNavigatesTo("1\\.300\\d*,103\\.838\\d*");
    }

    private void assertNavigatesTo(String place) {
        // getNextStartedActivity removes the intent it returns from the queue, so each check reads
        // the next start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", intent.getComponent().getPackageName());
        assertTrue(intent.getDataString(), intent.getDataString().matches("google\\.navigation:q=" + place + "&mode=w"));
    }

    private void launchAtLastFix() throws Exception {
        locations.setLastKnownLocation(NETWORK_PROVIDER, fix());
        launch();
        waitFor(() -> markers().equals(NEAR));
        idle(1000); // Taps in the first second after boot are ignored.
    }

    private View tapMarker(String title) {
        // Marker views carry their title as content description, and find searches the map view
        // depth first.
        find(activity.findViewById(R.id.idMapView), v -> title.equals(v.getContentDescription())).performClick();
        idle(0);
        // Idling runs the posted click handling so that the popup fragment exists.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_bus_stop")).getView();
    }

    /** The label of this station on the MRT route from the first station. */
    private View mrtStation(String name) {
        tab(3);
        Spinner to = activity.findViewById(R.id.idMRTDestinationSpinner);
        // Picking the destination builds the route from the first station; a second of looper time
        // lets the posted work finish.
        to.setSelection(((ArrayAdapter<String>) to.getAdapter()).getPosition(name));
        idle(1000);
        // A station label is a TextView tagged with its LatLng and showing the station name.
        return find(activity.findViewById(R.id.idMRTLinearLayout1Main),
                v -> v.getTag() instanceof LatLng && v instanceof TextView && ((TextView) v).getText().toString().equals(name));
    }

    private void drag(float dx, float dy) {
        View map = activity.findViewById(R.id.idMapView);
        // Down at (160, 140), one move by (dx, dy) and up at that point, all at time 0, make one
        // straight drag.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 140, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 160 + dx, 140 + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 160 + dx, 140 + dy, 0));
        idle(0);
    }

    private List<String> markers() {
        ViewGroup map = activity.findViewById(R.id.idMapView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++)
            titles.add(String.valueOf(map.getChildAt(i).getContentDescription()));
        return titles;
    }

    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.idMapView)).getMapAsync(m -> map[0] = m);
        idle(0);
        return map[0];
    }

    private ExpandableListView stopList() {
        return activity.findViewById(R.id.activity_lists).findViewById(android.R.id.list);
    }

    private static View find(View view, Predicate<View> match) {
        // Pre-order search: the view itself is tested before its children, the first match wins,
        // and null means none matched.
        if (match.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    private void tab(int position) {
        ((TabLayout) activity.findViewById(R.id.idMainTabLayout)).getTabAt(position).select();
        idle(0);
    }

    private static void idle(long millis) {
        // idleFor advances the looper clock; idle(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return context.getString(id);
    }

    private void launch() {
        grant();
        activity = MainActivityTest.launch();
    }

    private void grant() {
        // Grants both location permissions to the application before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    private void setLocationMode(int mode) {
        // 0 turns location off; LOCATION_MODE_HIGH_ACCURACY turns it back on.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    private static Location fix() {
        // A network-provider location at LAT, LNG with no accuracy or time set.
        Location location = new Location(NETWORK_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        return location;
    }
}
