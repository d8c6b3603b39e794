/*
 * Robolectric tests of search, the List tab and the bus stop and bus route popups, driven through
 * MainActivity. Before each test the servers are started, the server is pointed at the all-day
 * data, the activity is launched and favourites are cleared. After each test the default data file
 * is put back, an open stop popup is dismissed and favourites are cleared again. Helpers type a
 * search and send IME_ACTION_DONE, find popups by the tag "fragment_bus_" plus a name, read the
 * map camera target, join the texts of given view ids, and build list rows straight from adapters.
 * liveDataWith writes an edited copy of the all-day data, so a test can change one value in the
 * live answers.
 */
package com.brimetia.sgtransport;

import static com.brimetia.sgtransport.MainActivityTest.waitFor;
import static com.brimetia.sgtransport.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import server.DataMallServer;

/** Search, the List tab and the bus stop and bus route popups, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndPopupsTest {
    /**
     * LIVE matches three arrival times, each a number or "Arr", with optional single spaces
     * between them; "3 12 Arr" matches as a whole string.
     */
    private static final String ALLDAY = "src/test/resources/datamall-allday.json", LIVE = "((\\d+|Arr) ?){3}";
    /**
     * The current activity; launch() and restore() replace it, and every helper looks views up
     * through it.
     */
    private MainActivity a;

    @Before
    public void start() throws Exception {
        MainActivityTest.startServers();
        DataMallServer.setDataFile(ALLDAY);
        a = MainActivityTest.launch();
        // Favourites are cleared so that favourites() sees only what the test itself adds.
        resetFavourites();
    }

    @After
    public void reset() {
        DataMallServer.setDataFile("stubs/server/datamall.json");
        Fragment stop = popup("stop");
        if (stop != null) ((DialogFragment) stop).dismiss();  // stops its refresh timer
        resetFavourites();
        idle();
    }

    /**
     * A RoboMenuItem with idFavReset is passed to the favourites fragment's own menu handler, as
     * if its reset item had been chosen.
     */
    private void resetFavourites() {
        ((Fragment) a.favouritesFragment).onOptionsItemSelected(new RoboMenuItem(idFavReset));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The all-day data with one edit. */
    private static void liveDataWith(String from, String to) throws Exception {
        // The file name is the new text with non-word characters removed: "\"ServiceNo\":\"7X\""
        // gives target/ServiceNo7X.json.
        Path file = Path.of("target", to.replaceAll("\\W", "") + ".json");
        // replace() changes every occurrence of the text, not only the first.
        Files.writeString(file, Files.readString(Path.of(ALLDAY)).replace(from, to));
        DataMallServer.setDataFile(file.toString());
    }

    private EditText box() {
        return a.findViewById(idMainEditText);
    }

    private void search(String text) {
        box().setText(text);
        box().onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private Fragment popup(String tag) {
        return a.getSupportFragmentManager().findFragmentByTag("fragment_bus_" + tag);
    }

    private String camera() {
        // getMapAsync delivers the map through a posted callback, so the looper is idled before
        // the target is read.
        LatLng[] target = new LatLng[1];
        ((MapView) a.findViewById(idMapView)).getMapAsync(map -> target[0] = map.getCameraPosition().target);
        idle();
        return target[0].latitude + "," + target[0].longitude;
    }

    private static String texts(View view, int... ids) {
        StringBuilder s = new StringBuilder();
        // Each text is written with a leading space, and substring(1) drops the first one; callers
        // pass at least one id.
        for (int id : ids) s.append(' ').append(((TextView) view.findViewById(id)).getText());
        return s.substring(1);
    }

    private static String times(View bus) {
        return texts(bus, idBusStopListBodyB1Time, idBusStopListBodyB2Time, idBusStopListBodyB3Time);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so the row's data does not depend
        // on what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private ListView routeStops(int direction) {
        // Each direction's page is tagged with its direction as an Integer (0 or 1);
        // findViewWithTag matches the tag with equals.
        return popup("route").getView().findViewWithTag(direction).findViewById(idBusRouteList);
    }

    private ExpandableListView list(int root) {
        // Each tab's root layout holds an ExpandableListView with the standard android.R.id.list
        // id.
        return a.findViewById(root).findViewById(android.R.id.list);
    }

    /** The Favourites tab's only stop and its buses, as "09038 7 36". */
    private String favourites() {
        ExpandableListAdapter fav = list(activity_fav).getExpandableListAdapter();
        // Favourites must hold exactly one stop, whose code leads the result followed by its bus
        // numbers.
        assertEquals(1, fav.getGroupCount());
        String s = ((BusStop) fav.getGroup(0)).getCode();
        for (int c = 0; c < fav.getChildrenCount(0); c++) s += " " + ((Bus) fav.getChild(0, c)).getBusNo();
        return s;
    }

    private String firstListedStop() {
        return ((BusStop) list(activity_lists).getExpandableListAdapter().getGroup(0)).getDescription();
    }

    private int tab() {
        return ((ViewPager) a.findViewById(idMainViewPager)).getCurrentItem();
    }

    /** On the Map tab a stop code centres the map on the stop, which opens its popup. */
    private View openBusStop() throws Exception {
        // After the stop is opened, the map camera sits on stop 09038.
        openBusStop("09038");
        assertEquals("1.303,103.8352", camera());
        return popup("stop").getView();
    }

    private void openBusStop(String code) throws Exception {
        ((TabLayout) a.findViewById(idMainTabLayout)).getTabAt(1).select();
        // A stop code in the box plus the image button on the Map tab opens the stop popup;
        // waitFor polls until the fragment exists.
        box().setText(code);
        a.findViewById(idMainImageButton).performClick();
        waitFor(() -> popup("stop") != null);
    }

    /** The activity's saved state, as the system keeps it when it ends the activity. */
    private static Bundle endedWithState(ActivityController<MainActivity> controller) {
        Bundle state = new Bundle();
        // Lifecycle order: pause, save state, stop, destroy. The state is saved into the bundle
        // before the activity ends.
        controller.pause().saveInstanceState(state).stop().destroy();
        return state;
    }

    private ActivityController<MainActivity> restore(Bundle state) {
        // A new activity is built from the same intent and taken through create to resume with the
        // saved bundle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, a.getIntent()).setup(state);
        a = controller.get();
        idle();
        return controller;
    }

    @Test
    public void searchShowsAStopStopsOrAService() {
        // A stop code switches to the List tab (index 2) with that stop first and expanded.
        search("09038");
        assertEquals(2, tab());
        assertEquals("Ngee Ann City", firstListedStop());
        assertTrue(list(activity_lists).isGroupExpanded(0));
        search("313");  // no service: the stops named so
        assertEquals("313@Somerset", firstListedStop());
        search("36");
        TabLayout tabs = popup("route").getView().findViewById(idBusRouteTabLayout);
        // Searching 36 opens its route popup with a single direction tab.
        assertEquals(1, tabs.getTabCount());  // a loop service
        search("99999");
        // A search that finds nothing shows a toast; the cross button empties the box; an empty
        // search shows no toast.
        assertEquals(a.getString(R.string.strNoInfoFound), ShadowToast.getTextOfLatestToast());
        a.findViewById(idMainImageButtonCross).performClick();
        assertEquals("", box().getText().toString());
        ShadowToast.reset();
        search("");
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void directionsButtonOpensMapsOrSaysOffline() {
        box().setText("Orchard Rd");
        a.findViewById(idMainImageRoute).performClick();
        // The directions button opens a Maps URL with the box text as destination and dirflg=r.
        assertEquals("http://maps.google.com/maps?saddr= &daddr=Orchard Rd&dirflg=r",
                shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clearNextStartedActivities();
        // With no active network, the same button starts nothing and shows the offline toast.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(idMainImageRoute).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(R.string.strWifiAndOrLocationOff), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listTabRefreshesAndLocatesAStop() throws Exception {
        search("Ngee Ann");
        ExpandableListView list = list(activity_lists);
        // A text search lists the matching stop with its description, road and code in the header
        // row.
        assertEquals("Ngee Ann City Orchard Rd 09038", texts(list.getChildAt(0),
                idListHeaderDescription, idListHeaderRoad, idListHeaderCode));
        list.getChildAt(0).findViewById(idListHeaderRefresh).performClick();
        // The header's refresh button fetches live times; the wait lasts until the bus rows exist
        // and the first shows three times.
        waitFor(() -> list.getChildCount() > 3 && times(list.getChildAt(1)).matches(LIVE));
        assertEquals("7", texts(list.getChildAt(1), idBusStopListBodyNumber));
        // The header's locate button switches to the Map tab and centres the camera on the stop.
        list.getChildAt(0).findViewById(idListHeaderLocate).performClick();
        assertEquals(1, tab());
        waitFor(() -> camera().equals("1.303,103.8352"));
    }

    @Test
    public void busStopPopupFetchesAtStartOnRefreshAndOnTheInterval() throws Exception {
        AppConfig.autoRefresh = false;  // read again at every launch, as is refreshInterval
        View popup = openBusStop();
        assertEquals("Ngee Ann City Orchard Rd ( 09038 )", texts(popup, idBusStopMainText, idBusStopSubText));
        ListView buses = popup.findViewById(idBusStopList);
        // With auto refresh off, the popup fetches once at start; the first row then shows live
        // times and a status icon.
        waitFor(() -> times(row(buses, 0)).matches(LIVE));
        View seven = row(buses, 0);
        assertNotNull(((ImageView) seven.findViewById(idBusStopListBodyB1Status)).getDrawable());
        // One bus in four comes without the wheelchair feature.
        assertTrue(((ImageView) seven.findViewById(idBusStopListBodyB1WAB)).getDrawable() != null
                || ((ImageView) seven.findViewById(idBusStopListBodyB2WAB)).getDrawable() != null);
        // Bus 7 leaves the live data, then comes back.
        liveDataWith("\"ServiceNo\":\"7\"", "\"ServiceNo\":\"7X\"");
        // After service 7 is renamed in the data, refresh fetches again and the first row no
        // longer shows live times.
        popup.findViewById(idBusStopRefresh).performClick();
        waitFor(() -> !times(row(buses, 0)).matches(LIVE));
        ((DialogFragment) popup("stop")).dismiss();
        // These values take effect for popups opened afterwards, so the stop is opened again.
        AppConfig.autoRefresh = true;
        AppConfig.refreshInterval = 1000;
        ListView again = openBusStop().findViewById(idBusStopList);
        // With a 1 s interval, the timer's fetches show a "No ..." or "Not ..." text while 7 is
        // absent from the data, and live times again once the all-day data is back.
        waitFor(() -> times(row(again, 0)).matches("(No|Not) .*"));
        DataMallServer.setDataFile(ALLDAY);
        waitFor(() -> times(row(again, 0)).matches(LIVE));
    }

    @Test
    public void restoredPopupsShowTheirOwnBusAndStop() throws Exception {
        ActivityController<MainActivity> first = MainActivityTest.launchController();
        a = first.get();
        search("7");
        // The first activity's state is saved while the route popup for 7 is open.
        Bundle state = endedWithState(first);
        // Another activity opens its own popup before the first is restored.
        a = MainActivityTest.launch();
        search("36");
        first = restore(state);
        assertEquals("7", texts(popup("route").getView(), idBusRouteBusNo));

        ((DialogFragment) popup("route")).dismiss();
        // The same is checked for stop popups: 09038 is saved and 09059 is opened by another
        // activity in between.
        idle();
        openBusStop("09038");
        state = endedWithState(first);
        a = MainActivityTest.launch();
        openBusStop("09059");
        restore(state);
        assertEquals("Ngee Ann City", texts(popup("stop").getView(), idBusStopMainText));
    }

    @Test
    public void busStopPopupRoutesAddsFavouritesAndOpensARoute() throws Exception {
        // Bus 7's trip ends at 09048, before its last stop.
        liveDataWith("\"DestinationCode\":\"08058\"", "\"DestinationCode\":\"09048\"");
        // The trip's destination becomes 09048, a stop before the end of bus 7's route.
        View popup = openBusStop();
        popup.findViewById(idBusStopRoute).performClick();
        // The popup's route button starts walking navigation to the stop's coordinates.
        assertEquals("google.navigation:q=1.303,103.8352&mode=w", shadowOf(a).getNextStartedActivity().getDataString());
        ListView buses = popup.findViewById(idBusStopList);
        // A long press on row 1 adds service 36 at this stop to favourites.
        buses.getOnItemLongClickListener().onItemLongClick(buses, row(buses, 1), 1, 1);
        assertEquals("09038 36", favourites());
        // A long press on the popup itself adds every bus at the stop.
        popup.performLongClick();
        assertEquals("09038 7 36 162M", favourites());
        waitFor(() -> times(row(buses, 0)).matches(LIVE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // past the double-tap guard
        // Tapping bus 7 opens its route popup; stops after the trip's destination, such as Dhoby
        // Ghaut, are marked not served.
        buses.performItemClick(row(buses, 0), 0, 0);
        idle();
        assertEquals("Ngee Ann City", texts(row(routeStops(0), 2), idBusRouteDescription));
        assertEquals("Dhoby Ghaut Stn (not served)", texts(row(routeStops(0), 4), idBusRouteDescription));
    }

    @Test
    public void busRoutePopupShowsTheRouteAndActsOnItsStops() {
        // Stop 08058 is removed from the local stop table, so the route still lists it but no stop
        // record matches.
        SQLiteDatabase db = new SgBusDatabase(a).getWritableDatabase();
        db.delete("BUSSTOPTAB", "CODE = ?", new String[]{"08058"});
        db.close();
        search("7");
        View route = popup("route").getView();
        assertEquals("7 SBST", texts(route, idBusRouteBusNo, idBusRouteBusOp));
        assertEquals(2, ((TabLayout) route.findViewById(idBusRouteTabLayout)).getTabCount());
        // Direction 1's page shows its destination, first and last bus times and frequency.
        assertEquals("Towards Bt Merah Int 0600 0016 0630 10-15", texts(route.findViewWithTag(1), idBusRouteDir,
                idBusRouteWDFirst, idBusRouteSatLast, idBusRouteSunFirst, idBusRouteFreq4));
        assertEquals("2 0.8 09059 313@Somerset", texts(row(routeStops(1), 1),
                idBusRouteStopNo, idBusRouteKM, idBusRouteStopCode, idBusRouteDescription));
        ListView stops = routeStops(0);
        // A long press on a route stop adds that stop with this bus to favourites.
        stops.getOnItemLongClickListener().onItemLongClick(stops, row(stops, 2), 2, 2);
        assertEquals("09038 7", favourites());
        // Tapping the stop that was removed shows the no-bus-stop toast.
        stops.performItemClick(row(stops, 4), 4, 4);  // 08058, no longer a stop
        assertEquals(a.getString(R.string.strNoBusStop), ShadowToast.getTextOfLatestToast());
        // Tapping a known stop closes the route popup and lists that stop first on the List tab.
        stops.performItemClick(row(stops, 1), 1, 1);
        idle();
        assertNull(popup("route"));
        assertEquals("Orchard Stn/Tang Plaza", firstListedStop());
    }

    @Test
    public void serviceNumberInAnyCaseAddsThatBus() {
        // A lower-case service number opens the route for 162M, and the favourite is stored as
        // "162M".
        search("162m");
        ListView stops = routeStops(0);
        stops.getOnItemLongClickListener().onItemLongClick(stops, row(stops, 1), 1, 1);
        assertEquals("09038 162M", favourites());
    }
}
