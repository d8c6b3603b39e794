/*
 * Runs BusDataUpdater's table rebuild and arrival lookups, and AppConfig's NTP sync, against
 * DataMallServer and NtpServer, then checks the results in the SgBusDatabase tables and in the Bus
 * objects the updater fills. Every network call goes through inBackground, so it leaves the test
 * thread and is joined before any assertion reads its results. The servers start once for the
 * class. After each test DataMallServer goes back to its default data file, so a test that
 * switches to the all-day file cannot change what the next one sees. setRouteTimes edits
 * BUSROUTETAB before a lookup to decide how a bus absent from the live data is reported.
 */
package com.brimetia.sgtransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import server.DataMallServer;
import server.NtpServer;

/** The jobs that reach DataMall and NTP, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class DataMallTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read once per test instance from ApiKeyStore under the name "K"; requestWithoutKeyGetsNoData
     * passes null instead to see the lookup without a key.
     */
    private final String key = new ApiKeyStore(context).getKey("K");

    @BeforeClass
    public static void startServers() throws Exception {
        DataMallServer.start();
        NtpServer.start();
    }

    @After
    public void defaultData() {
        // Tests that switch the server to datamall-allday.json rely on this to leave the default
        // data in place for whichever test runs next.
        DataMallServer.setDataFile("stubs/server/datamall.json");
    }

    /** The app fetches off the main thread. */
    static void inBackground(Runnable job) throws InterruptedException {
        Thread thread = new Thread(job);
        thread.start();
        // join blocks until the job ends, so the rows and Bus timings read afterwards are the
        // finished result; an exception inside the job stops only that thread and shows up as a
        // failed assertion.
        thread.join();
    }

    private long count(String table, String where, String... args) {
        SQLiteDatabase db = new SgBusDatabase(context).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, table, where, args);
        db.close();
        return n;
    }

    private void setRouteTimes(String busNo, String first, String last) {
        ContentValues times = new ContentValues();
        // Puts the same times under every day prefix: first "0201" and last "0200" set WDF, SATF
        // and SUNF to 0201 and WDL, SATL and SUNL to 0200.
        for (String day : new String[]{"WD", "SAT", "SUN"}) {
            times.put(day + "F", first);
            times.put(day + "L", last);
        }
        SQLiteDatabase db = new SgBusDatabase(context).getWritableDatabase();
        db.update("BUSROUTETAB", times, "BUSNO = ?", new String[]{busNo});
        db.close();
    }

    private static List<String> texts(Bus bus) {
        List<String> texts = new ArrayList<>();
        for (BusArrival arrival : bus.getTimings()) texts.add(arrival.getTiming());
        return texts;
    }

    @Test
    public void updateRebuildsTheTables() throws Exception {
        inBackground(() -> new BusDataUpdater(context, key).updateAllData());
        // The ninth stop is added, the one at latitude 0 skipped, service 55's routes dropped.
        assertEquals(9, count("BUSSTOPTAB", null));
        assertEquals(1, count("BUSSTOPTAB", "CODE = ?", "09011"));
        // These counts differ from the 8 stops and 23 routes that updateOfflineChangesNothing
        // finds untouched, so they show the rebuild ran.
        assertEquals(24, count("BUSROUTETAB", null));
        assertEquals(0, count("BUSROUTETAB", "BUSNO = ?", "55"));
        assertEquals(5, count("BUSSERVICETAB", null));
    }

    @Test
    public void updateOfflineChangesNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the update must return without
        // touching the tables.
        shadowOf(manager).setActiveNetworkInfo(null);
        inBackground(() -> new BusDataUpdater(context, key).updateAllData());
        assertEquals(8, count("BUSSTOPTAB", null));
        assertEquals(23, count("BUSROUTETAB", null));
    }

    @Test
    public void arrivalsAtAStop() throws Exception {
        DataMallServer.setDataFile("src/test/resources/datamall-allday.json");
        // 162M is missing from the live data: in operation all day by its stored times.
        setRouteTimes("162M", "0201", "0200");
        // The Bus list comes from the stored stop 09038, and getBusArrivals fills each Bus's
        // timings in place, which is why the same list is read once the thread has joined.
        ArrayList<Bus> buses = AppConfig.getStopByCode(context, "09038").getBuses();
        inBackground(() -> new BusDataUpdater(context, key).getBusArrivals("09038", buses));

        for (Bus bus : buses) {
            if (bus.getBusNo().equals("162M")) {
                assertEquals(List.of("No", "Est.", "Avail."), texts(bus));
                continue;
            }
            HashSet<Integer> loads = new HashSet<>(), types = new HashSet<>();
            for (BusArrival arrival : bus.getTimings()) {
                assertTrue(arrival.getTiming(), arrival.getTiming().matches("\\d+|Arr"));
                assertTrue(arrival.getWab() == 1 || arrival.getWab() == -1);
                loads.add(arrival.getLoadLevel());
                types.add(arrival.getBusType());
            }
            // In the all-day data each live bus has three arrivals whose load levels cover 0, 1
            // and 2 and whose bus types cover 0, 10 and 20.
            assertEquals(3, bus.getTimings().size());
            assertEquals(new HashSet<>(List.of(0, 1, 2)), loads);
            assertEquals(new HashSet<>(List.of(0, 10, 20)), types);
        }

        // Without first and last bus times it counts as not in operation.
        setRouteTimes("162M", "-", "-");
        inBackground(() -> new BusDataUpdater(context, key).getBusArrivals("09038", buses));
        assertEquals(List.of("Not", "In", "Op."), texts(buses.get(2)));

        // A saved bus that no longer stops here has no route row: not in operation.
        ArrayList<Bus> gone = new ArrayList<>(List.of(new Bus("999", new ArrayList<>())));
        inBackground(() -> new BusDataUpdater(context, key).getBusArrivals("09038", gone));
        assertEquals(List.of("Not", "In", "Op."), texts(gone.get(0)));
    }

    @Test
    public void oneBusAtAStop() throws Exception {
        DataMallServer.setDataFile("src/test/resources/datamall-allday.json");
        Bus[] found = new Bus[2];
        inBackground(() -> {
            found[0] = new BusDataUpdater(context, key).getBus("09038", "36");
            found[1] = new BusDataUpdater(context, key).getBus("09038", "162M");
        });
        assertEquals("36", found[0].getBusNo());
        assertEquals(3, found[0].getTimings().size());
        // 162M is absent from the all-day live data, so getBus gives null for it.
        assertNull(found[1]);
    }

    @Test
    public void requestWithoutKeyGetsNoData() throws Exception {
        DataMallServer.setDataFile("src/test/resources/datamall-allday.json");
        Bus[] found = new Bus[1];
        // The same lookup of 36 that succeeds with a key in oneBusAtAStop gives null with a null
        // key.
        inBackground(() -> found[0] = new BusDataUpdater(context, null).getBus("09038", "36"));
        assertNull(found[0]);
    }

    @Test
    public void timeOffsetFromNtp() throws Exception {
        inBackground(AppConfig::syncNtpTime);
        assertNotNull(AppConfig.ntpTime);
        // syncNtpTime stores the server time in AppConfig.ntpTime, and computeTimeOffset derives
        // timeOffsetSeconds from it, which must stay within 2 seconds either way.
        AppConfig.computeTimeOffset();
        assertTrue(Math.abs(AppConfig.timeOffsetSeconds) <= 2);

        // A reply that never comes ends the wait after the timeout.
        NtpServer.setSilent(true);
        // 500 ms is far below the 5000 ms join limit, so a timeout that did not take effect leaves
        // the thread alive and fails the assertion instead of stalling the run.
        AppConfig.timeoutMillis = 500;
        Thread sync = new Thread(AppConfig::syncNtpTime);
        try {
            sync.start();
            sync.join(5000);
        } finally {
            NtpServer.setSilent(false);
            AppConfig.timeoutMillis = 45000;
        }
        assertFalse(sync.isAlive());
        // ntpTime was set by the earlier sync, so null here shows that a timed-out sync clears it.
        assertNull(AppConfig.ntpTime);
    }
}
