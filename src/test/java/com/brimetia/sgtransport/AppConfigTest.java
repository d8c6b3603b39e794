/*
 * Runs the AppConfig queries under Robolectric against the database the app ships, so each
 * expected count and name depends on that data. The tests cover stop lookups, searches, routes,
 * service details, the map search radius and the load and feature icons, each called with the
 * application context. The last test checks that a lower stored version leads to the shipped
 * database being installed again.
 */
package com.brimetia.sgtransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The data layer's jobs, on the shipped sgbus database as the app installs and opens it. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects the stop codes in list order, so a test can find a stop by code with indexOf and
     * use that index in the stop list.
     */
    private static ArrayList<String> codes(ArrayList<BusStop> stops) {
        ArrayList<String> codes = new ArrayList<>();
        for (BusStop stop : stops) codes.add(stop.getCode());
        return codes;
    }

    @Test
    public void nearbyStopsWithinRadius() {
        ArrayList<BusStop> stops = AppConfig.getNearbyStops(context, 1.3030, 103.8352, 0.3f);
        ArrayList<String> found = codes(stops);
        // Within 0.3 of the point, two of these stops are found and the third is not; a point far
        // from all stops gives an empty list rather than null.
        assertTrue(found.contains("09038") && found.contains("09022") && !found.contains("08058"));
        BusStop stop = stops.get(found.indexOf("09038"));
        assertEquals("Ngee Ann City", stop.getDescription());
        assertEquals(3, stop.getBuses().size());
        assertEquals(0, AppConfig.getNearbyStops(context, 1.40, 103.90, 0.3f).size());
    }

    @Test
    public void stopByCode() {
        BusStop stop = AppConfig.getStopByCode(context, "10009");
        assertEquals("Bt Merah Ctrl", stop.getRoadName());
        // Each service is listed once although 36 and 7 have two rows at this stop.
        assertEquals(2, stop.getBuses().size());
        assertNull(AppConfig.getStopByCode(context, "99999"));
    }

    @Test
    public void searchByRoadOrDescription() {
        assertEquals(3, AppConfig.searchStopsByRoad(context, "Somerset Rd").size());
        assertEquals("09059", AppConfig.searchStopsByRoad(context, "313@").get(0).getCode());
        // A search that matches nothing returns null, not an empty list, unlike getNearbyStops.
        assertNull(AppConfig.searchStopsByRoad(context, "Jurong"));
    }

    @Test
    public void serviceExists() {
        assertTrue(AppConfig.hasBusService(context, "162M"));
        assertTrue(!AppConfig.hasBusService(context, "999"));
    }

    @Test
    public void routeStopsAndSelection() {
        ArrayList<BusRouteEntry>[] routes = AppConfig.getRouteStops(context, "7");
        // Index 0 and index 1 are the two directions of the route; the last stop of the second
        // list carries its distance and its times as strings such as "0030".
        assertEquals(5, routes[0].size());
        assertEquals(4, routes[1].size());
        BusRouteEntry last = routes[1].get(3);
        assertEquals("10009", last.getBusStopCode());
        assertEquals("4.7", last.getKm());
        assertEquals("0030", last.getTimes().get(1));

        BusRouteLoadResult selection = AppConfig.getRouteSelection(context, "09019", "7");
        assertEquals(1, selection.getDirection());
        assertEquals(2, selection.getPosition());
        // A stop served in both directions, first in direction 2's list.
        assertEquals(1, AppConfig.getRouteSelection(context, "08069", "162M").getDirection());
    }

    @Test
    public void unknownServiceGivesPlaceholderRoute() {
        ArrayList<BusRouteEntry>[] routes = AppConfig.getRouteStops(context, "999");
        // An unknown service still gives both directions, each holding a placeholder row whose
        // code is "-", so getAvailability also answers "-".
        assertEquals("-", routes[0].get(0).getAvailability());
        assertEquals("-", routes[1].get(0).getBusStopCode());
    }

    @Test
    public void serviceInfoForTwoDirectionsAndLoop() {
        BusRouteInfo info = AppConfig.getServiceInfo(context, "7");
        assertTrue(!info.isLoopService());
        assertEquals("SBST", info.getOperator());
        assertEquals("Bt Merah Int", info.getTimetables()[0].get(0));
        assertEquals("Towards Opp Dhoby Ghaut Stn", info.getTimetables()[0].get(2));
        assertEquals("08-12", info.getTimetables()[1].get(3));

        BusRouteInfo loop = AppConfig.getServiceInfo(context, "36");
        assertTrue(loop.isLoopService());
        assertEquals("Loop service", loop.getTimetables()[0].get(1));
        // A loop service has one direction only, so the second timetable is null.
        assertNull(loop.getTimetables()[1]);
    }

    @Test
    public void searchRadiusFromBounds() {
        LatLngBounds bounds = new LatLngBounds(new LatLng(1.30, 103.83), new LatLng(1.31, 103.835));
        assertEquals(1.112f / 1.8f, AppConfig.getSearchRadius(bounds), 0.001f);
        // A box 0.014 degrees tall with no width gives -1 instead of a radius.
        assertEquals(-1f, AppConfig.getSearchRadius(new LatLngBounds(new LatLng(1.30, 103.83),
                new LatLng(1.314, 103.83))), 0f);
    }

    @Test
    public void loadAndFeatureIcons() {
        assertNotNull(AppConfig.getLoadIcon(2, 20, context));
        // Load 1 with type 10 maps to the amber double icon, and -1 for an unknown load, type or
        // feature gives no icon at all.
        assertEquals(AppConfig.getLoadIcon(1, 10, context).getConstantState(),
                context.getResources().getDrawable(R.drawable.load_double_amber, null).getConstantState());
        assertNull(AppConfig.getLoadIcon(-1, -1, context));
        assertNotNull(AppConfig.getBusFeatureIcon(1, context));
        assertNull(AppConfig.getBusFeatureIcon(-1, context));
    }

    @Test
    public void newerVersionReinstallsTheShippedDatabase() {
        // Emptying the stop table and setting version 6 makes the installed copy look old; the
        // test expects the next query to install the shipped file again and find 8 stops within 5
        // of the point.
        SQLiteDatabase db = new SgBusDatabase(context).getWritableDatabase();
        db.delete("BUSSTOPTAB", null, null);
        db.setVersion(6);
        db.close();
        assertEquals(8, AppConfig.getNearbyStops(context, 1.30, 103.83, 5f).size());
    }
}
