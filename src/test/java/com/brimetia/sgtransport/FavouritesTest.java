/*
 * Drives the Favourites tab of MainActivity, launched from its launcher intent while
 * DataMallServer serves the all-day data, through its own widgets. The search box opens a
 * service's route popup, whose rows are long pressed to add stops and buses; the expandable list,
 * its confirm dialog and the toolbar menu are read and pressed directly. Each step idles the main
 * looper so posted work runs before assertions, and since arrivals are fetched on app threads,
 * live timings are awaited with waitFor. The menu's reset item runs before and after every test.
 * liveData rewrites a copy of the data file to take a service out of the live arrivals or put it
 * back, and restart checks what survives a relaunch.
 */
package com.brimetia.sgtransport;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.brimetia.sgtransport.MainActivityTest.waitFor;
import static com.brimetia.sgtransport.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import server.DataMallServer;

/** The Favourites tab: adding, arrivals, removing, its menu, and a favourite bus's next-bus popup. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    /**
     * LIVE matches three arrival texts, each a number or "Arr", separated by single spaces, such
     * as "3 12 Arr"; "No Est. Avail." or "Not In Op." fails it.
     */
    private static final String ALLDAY = "src/test/resources/datamall-allday.json", LIVE = "((\\d+|Arr) ?){3}";
    /**
     * One from/to pair for liveData: renaming service 7 to 7X leaves bus 7 without estimates while
     * the other buses keep theirs.
     */
    private static final String[] NO7 = {"\"ServiceNo\":\"7\"", "\"ServiceNo\":\"7X\""};
    private ActivityController<MainActivity> c;
    private MainActivity a;

    @Before
    public void start() throws Exception {
        MainActivityTest.startServers();
        // Set before launch so the app's first fetches already read the all-day file.
        DataMallServer.setDataFile(ALLDAY);
        launch();
        // Runs after launch, so favourites an earlier test saved are cleared before this one
        // starts.
        menu(idFavReset);
    }

    @After
    public void reset() {
        DataMallServer.setDataFile("stubs/server/datamall.json");
        // refreshInterval is static and outlives the activity, so tests that shorten it to 1000 ms
        // would otherwise leave later tests on a one-second timer.
        AppConfig.refreshInterval = 45000;
        menu(idFavReset);
        ((MessageListener) a.favouritesFragment).onMessage(44, null);  // stops its refresh timer
        idle();
    }

    private void launch() {
        c = MainActivityTest.launchController();
        a = c.get();
    }

    /** Stops the activity (which saves the favourites), forgets them as a new process would, starts again. */
    private void restart() {
        c.pause().stop();
        // Stop has already saved the list, so whatever the relaunch shows was loaded from the
        // saved copy and not kept in memory.
        menu(idFavReset);
        c.destroy();
        launch();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The all-day data with these edits (from, to, ...). */
    private static void liveData(String... edits) throws Exception {
        String data = Files.readString(Path.of(ALLDAY));
        // Edits go in from/to pairs, each replacing every occurrence; liveData() with no edits
        // writes the file unchanged, which is how tests bring the live data back.
        for (int i = 0; i < edits.length; i += 2) data = data.replace(edits[i], edits[i + 1]);
        Files.writeString(Path.of("target", "fav.json"), data);
        DataMallServer.setDataFile("target/fav.json");
    }

    private Menu menu() {
        return ((Toolbar) a.findViewById(action_bar)).getMenu();
    }

    private void menu(int item) {
        menu().performIdentifierAction(item, 0);
        idle();
    }

    /** Long presses rows of a service's route popup (direction * 10 + row), then closes it. */
    private void add(String service, int... rows) {
        EditText box = a.findViewById(idMainEditText);
        box.setText(service);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        DialogFragment route = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_bus_route");
        for (int r : rows) {
            // Row code r picks the stop list tagged r / 10 and row r % 10 in it, so 11 is row 1 of
            // list 1 and 2 is row 2 of list 0; the row view is built from the adapter rather than
            // found on screen.
            ListView stops = route.getView().findViewWithTag(r / 10).findViewById(idBusRouteList);
            stops.getOnItemLongClickListener().onItemLongClick(stops, stops.getAdapter().getView(r % 10, null, stops), 0, 0);
        }
        route.dismiss();
        idle();
    }

    private ExpandableListView list() {
        return a.findViewById(activity_fav).findViewById(android.R.id.list);
    }

    /** The favourites as "09038 36 7, 09059 7". */
    private String favourites() {
        ExpandableListAdapter fav = list().getExpandableListAdapter();
        String s = "";
        for (int g = 0; g < fav.getGroupCount(); g++) {
            s += (g > 0 ? ", " : "") + ((BusStop) fav.getGroup(g)).getCode();
            for (int c = 0; c < fav.getChildrenCount(g); c++) s += " " + ((Bus) fav.getChild(g, c)).getBusNo();
        }
        return s;
    }

    /** The arrivals of the stop's first bus. */
    private String times(int group) {
        String s = "";
        // Joins the timings of the group's child 0 with spaces, for example "3 12 Arr", and trims
        // the trailing space.
        for (BusArrival b : ((Bus) list().getExpandableListAdapter().getChild(group, 0)).getTimings()) s += b.getTiming() + " ";
        return s.trim();
    }

    private boolean hint() {
        return a.findViewById(idFavHintText).getVisibility() == View.VISIBLE;
    }

    private void click(int row) {
        // Positions count visible rows: once the first stop is open, its buses take rows 1, 2 and
        // so on and the next stop moves down, so a row number depends on which stops are open.
        list().performItemClick(list().getChildAt(row), row, list().getItemIdAtPosition(row));
        idle();
    }

    private void longPress(int row) {
        // Reset first so that dialog() returns null when the press opens no dialog, as after a
        // do-not-ask choice.
        ShadowAlertDialog.reset();
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(row), row, list().getItemIdAtPosition(row));
        idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(int button, boolean doNotAsk) {
        if (doNotAsk) dialog().findViewById(idAlertDialogCB).performClick();
        dialog().getButton(button).performClick();
        idle();
    }

    private void scrollEnds() {
        shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), 0);  // idle
        idle();
    }

    @Test
    public void addsRefusesARepeatAndKeepsThemOverARestart() {
        assertTrue(hint());
        // Rows 2 and 2 add the same stop twice; the second is refused with the toast below.
        add("7", 2, 2);
        assertEquals("Bus 7 at Ngee Ann City is already in the favourites.", ShadowToast.getTextOfLatestToast());
        add("36", 1, 2);
        assertFalse(hint());
        restart();
        // Though 7 was added first, 36 is listed first under 09038, and 09048 follows; both remain
        // after the restart.
        assertEquals("09038 36 7, 09048 36", favourites());
        assertFalse(hint());
    }

    @Test
    public void openStopsRefreshOnExpandButtonSwipeAndTimer() throws Exception {
        add("7", 2);
        click(0);
        waitFor(() -> times(0).matches(LIVE));
        liveData(NO7);
        scrollEnds();  // within the interval: not fetched again
        Thread.sleep(300);
        idle();
        assertTrue(times(0).matches(LIVE));
        // The header's refresh button fetches regardless of the interval, so the missing bus 7
        // shows at once.
        list().getChildAt(0).findViewById(idListHeaderRefresh).performClick();
        waitFor(() -> !times(0).matches(LIVE));
        liveData();
        ((FavouritesFragment) a.favouritesFragment).onRefresh();  // where a swipe ends
        waitFor(() -> times(0).matches(LIVE));
        // With a 1000 ms interval, leaving the tab and coming back restarts the timer, and with no
        // scroll or click after this, the next two changes can only arrive through it.
        AppConfig.refreshInterval = 1000;
        TabLayout tabs = a.findViewById(idMainTabLayout);
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();  // the timer starts again
        liveData(NO7);
        waitFor(() -> !times(0).matches(LIVE));
        liveData();
        waitFor(() -> times(0).matches(LIVE));
    }

    @Test
    public void aStopGoneWithItsLastBusTakesItsRefreshTimeAlong() throws Exception {
        AppConfig.refreshInterval = 1000;
        liveData("2,\"BusStopCode\":\"09038", "2,\"BusStopCode\":\"09059");  // 36 runs at 09059
        add("7", 2);
        // 36 is added at 09059, giving "09038 7, 09059 36", each stop with one bus.
        add("36", 3);
        click(1);  // 09059 opens and is fetched
        waitFor(() -> times(1).matches(LIVE));
        // Longer than the 1000 ms interval, so 09038's fetch time is an interval newer than
        // 09059's.
        Thread.sleep(1100);
        click(0);  // so is 09038, an interval later
        waitFor(() -> times(0).matches(LIVE));
        // With both stops open, row 1 is bus 7, the only bus of 09038, so confirming removes that
        // stop too.
        longPress(1);
        press(BUTTON_POSITIVE, false);
        assertEquals("09059 36", favourites());
        liveData();
        scrollEnds();  // 09059 was fetched over an interval ago
        // 09059 now sits at group 0 and is judged by its own older fetch time, so the scroll
        // fetches it; because the restored data moves 36 back to 09038, its times then stop
        // matching LIVE.
        waitFor(() -> !times(0).matches(LIVE));
    }

    @Test
    public void aRefreshThatComesBackAfterASortGoesToTheStopItFetched() throws Exception {
        add("36", 1);
        add("7", 0);
        assertEquals("09038 36, 10009 7", favourites());
        // No idle here, so the fetch's write-back stays queued on the main looper.
        list().performItemClick(list().getChildAt(0), 0, list().getItemIdAtPosition(0));  // 09038 opens
        // updateThread is private, so reflection reaches it to wait for the fetch thread to
        // finish.
        Field fetch = FavouritesFragment.class.getDeclaredField("updateThread");
        fetch.setAccessible(true);
        ((Thread) fetch.get(a.favouritesFragment)).join();  // its write-back waits on the held main looper
        // The sort happens before the queued write-back runs; the idle then delivers it, and it
        // must land on 09038 in its new second place.
        menu().performIdentifierAction(idFavOrder1, 0);  // 10009 comes first
        idle();
        assertEquals("10009 7, 09038 36", favourites());
        restart();
        assertEquals("10009 7, 09038 36", favourites());
    }

    @Test
    public void removesThroughTheConfirmDialog() {
        // Rows 2 and 11 add bus 7 at 09038 and at 09059.
        add("7", 2, 11);
        add("36", 1);
        click(0);
        longPress(2);  // bus 7 at 09038
        assertEquals(a.getString(R.string.strConfirmDelete), shadowOf(dialog()).getTitle());
        dialog().findViewById(idAlertDialogCB).performClick();  // ticked, then unticked below: asked again
        press(BUTTON_POSITIVE, true);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_dialog"));
        assertEquals("09038 36, 09059 7", favourites());
        longPress(2);  // stop 09059
        press(BUTTON_POSITIVE, true);
        longPress(1);  // bus 36, its stop's last
        assertNull(dialog());
        assertEquals("", favourites());
        assertTrue(hint());
        menu(idFavDisplayConfirm);
        add("7", 2);
        longPress(0);
        press(BUTTON_NEGATIVE, false);
        assertEquals("09038 7", favourites());
    }

    @Test
    public void menuSortsResetsAndKeepsTheOrderAndTheConfirmChoice() {
        // Rows 0, 2 and 11 add bus 7 at 10009, 09038 and 09059.
        add("7", 0, 2, 11);
        int[] orders = {idFavOrder1, idFavOrder2, idFavOrder3, idFavOrder4, idFavOrder0};
        String[] sorted = {"10009 7, 09038 7, 09059 7", "09059 7, 09038 7, 10009 7", "09059 7, 10009 7, 09038 7",
                "09038 7, 10009 7, 09059 7", "09038 7, 10009 7, 09059 7"};
        // Each order item in turn; in this data idFavOrder4 and idFavOrder0 give the same order.
        for (int i = 0; i < 5; i++) {
            menu(orders[i]);
            assertEquals(sorted[i], favourites());
        }
        menu(idFavOrder3);
        restart();
        assertTrue(menu().findItem(idFavOrder3).isChecked());
        longPress(0);  // 09059, and nothing else changes in this run
        press(BUTTON_POSITIVE, true);
        restart();
        longPress(0);  // 10009, at once
        // The do-not-ask tick from before the restart was kept, so the removal opens no dialog.
        assertNull(dialog());
        add("7", 4);  // 08058 Dhoby Ghaut Stn goes by its name
        assertEquals("08058 7, 09038 7", favourites());
        menu(idFavReset);
        assertEquals("", favourites());
        assertTrue(hint());
    }

    @Test
    public void tapOnAFavouriteBusWithNoEstimatesSaysSo() throws Exception {
        liveData("05-08", "9999");  // buses run, with no estimates
        add("7", 2);
        click(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // past the double-tap guard
        click(1);
        waitFor(() -> "Bus 7 has no arrival estimate at the moment.".equals(ShadowToast.getTextOfLatestToast()));
        // No next-bus popup opens for a bus without estimates; only the toast appears.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_next_bus"));
    }
}
