/*
 * Robolectric tests that drive MainActivity through its Others tab, options menu, dialogs, rate
 * prompt and back-press quit. Each test launches the activity through MainActivityTest, after that
 * class has started the servers the app fetches from. Results are read through Robolectric
 * shadows: the latest AlertDialog, toasts, the started intents and the paused main looper, which
 * the helpers idle so that posted work runs. State is set up by writing the "USERINFO" and
 * "USERAPPRATER" shared preferences before a launch. The @Before step stores version code 24, so
 * the update dialog shows only where a test lowers that value.
 */
package com.brimetia.sgtransport;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.brimetia.sgtransport.MainActivityTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** The Others tab, the options menu and its dialogs, the rate prompt and quitting. */
@RunWith(RobolectricTestRunner.class)
public class MenuAndOthersTest {
    /**
     * The tests rely on the app reading these same preference files, so an edit made here is what
     * the next launch sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences settings = context.getSharedPreferences("USERINFO", 0);
    private final SharedPreferences rater = context.getSharedPreferences("USERAPPRATER", 0);

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once per class, so the servers are up before any test launches the activity.
        MainActivityTest.startServers();
    }

    /** This version has run before: no update-info dialog. */
    @Before
    public void upToDate() {
        // commit() writes synchronously, so the value is stored before the test's launch reads it;
        // apply() would write in the background.
        settings.edit().putInt("VERSIONCODE", 24).commit();
    }

    private static void idle() {
        // On the paused looper, posted tasks run only when the looper is idled; idle() runs all
        // tasks due now without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The test clock starts near zero; a phone's has run since it booted. */
    private static void aSecond() {
        // Moving the clock on one second runs the delayed tasks that fall due and lets a first
        // click through the once-per-second click guard that hotlineDialsOncePerSecond shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AlertDialog dialog() {
        // This is the last AlertDialog created since the last ShadowAlertDialog.reset(), or null
        // if none was created; updateInfoOnceAfterUpgrade uses the null case.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(int button) {
        // Idling after the click runs whatever the button's handler posted, such as a new dialog
        // or a recreation.
        dialog().getButton(button).performClick();
        idle();
    }

    /** A dialog shows this title and message (0: any). */
    private boolean showing(int title, int message) {
        AlertDialog d = dialog();
        // Titles and messages come back as CharSequence, so both sides are compared as strings; a
        // null title becomes "null" and never matches. For example, showing(strMainAreYouSureQuit,
        // 0) checks only the title.
        return d != null && d.isShowing() && context.getString(title).equals(String.valueOf(shadowOf(d).getTitle()))
                && (message == 0 || context.getString(message).equals(String.valueOf(shadowOf(d).getMessage())));
    }

    private static Menu menu(MainActivity activity) {
        // The options menu is read from the toolbar with id action_bar, so findItem and isChecked
        // reflect the state the activity last set.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    private static void choose(MainActivity activity, int item) {
        // Calls the activity's handler directly rather than clicking a menu view, then idles so
        // that posted dialogs or an activity recreation take effect.
        activity.onOptionsItemSelected(menu(activity).findItem(item));
        idle();
    }

    private static MainActivity othersTab() {
        MainActivity activity = launch();
        ((TabLayout) activity.findViewById(R.id.idMainTabLayout)).getTabAt(4).select();
        // Selecting tab 4 posts the page change, so the looper is idled before the tab is used.
        idle();
        // Intents started while launching are cleared, so later getNextStartedActivity calls see
        // only those started by a test's clicks.
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    @Test
    public void othersTabTimelineRefreshes() {
        MainActivity activity = othersTab();
        // The shipped Twitter key and secret, for the Twitter Kit config.
        assertEquals("local-twitter-key local-twitter-secret", AppConfig.apiKeyTk + " " + AppConfig.apiKeyTs);
        ListView list = activity.findViewById(R.id.idOthListView);
        Object timeline = list.getAdapter();
        // The Others tab's list is backed by the Twitter Kit timeline adapter; the same instance
        // is checked again after the tabs are switched.
        assertTrue(timeline instanceof com.twitter.sdk.android.tweetui.TweetTimelineListAdapter);
        SwipeRefreshLayout refresh = activity.findViewById(R.id.idOthRefresh);
        // A swipe ends in the tab's refresh listener (the spinner's animation needs drawing to get there).
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // onRefresh is called on each TwitterListFragment directly, because a real swipe needs
            // the spinner animation to be drawn.
            if (page instanceof TwitterListFragment) ((TwitterListFragment) page).onRefresh();
        }
        assertTrue(refresh.isRefreshing());
        // The refresh indicator stays on until idling runs the fetch's completion, which turns it
        // off.
        idle();
        assertFalse(refresh.isRefreshing());

        // Back on the tab: the same timeline, refreshed.
        TabLayout tabs = activity.findViewById(R.id.idMainTabLayout);
        // Leaving for tab 0 and coming back starts a new refresh on the tab without replacing the
        // adapter.
        tabs.getTabAt(0).select();
        tabs.getTabAt(4).select();
        assertSame(timeline, list.getAdapter());
        assertTrue(refresh.isRefreshing());
        idle();
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void hotlineDialsOncePerSecond() {
        MainActivity activity = othersTab();
        ArrayList<View> found = new ArrayList<>();
        // The hotline view is found by its displayed number; get(0) below needs at least one
        // match.
        activity.getWindow().getDecorView().findViewsWithText(found, "1800-287-2727", View.FIND_VIEWS_WITH_TEXT);
        aSecond();
        found.get(0).performClick();
        // The second click comes at the same clock time as the first, so the guard drops it: only
        // one tel: intent is started and the queue is then empty.
        found.get(0).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:1800-287-2727", dial.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appButtonLaunchesOrSaysNotInstalled() {
        MainActivity activity = othersTab();
        // The app button is found by a tag equal to the package it launches.
        View maps = activity.getWindow().getDecorView().findViewWithTag("com.google.android.apps.maps");
        aSecond();
        maps.performClick();
        // With no such package in the package manager, the click only shows the not-installed
        // toast.
        assertEquals(context.getString(R.string.strAppNotInstalled), ShadowToast.getTextOfLatestToast());

        ComponentName app = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a MAIN/LAUNCHER filter gives the package manager a launch
        // intent for the package, so the next click starts that component.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, launcher);
        // A second is moved on again so that the click guard accepts this click as well.
        aSecond();
        maps.performClick();
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void coloursAndIntervalsAreCheckedAndKept() {
        // The controller is kept because choosing a colour recreates the activity;
        // controller.get() then returns the new instance.
        ActivityController<MainActivity> controller = MainActivityTest.launchController();
        MainActivity activity = controller.get();
        // Each pair is a menu item id and the interval in milliseconds it sets, with 0 meaning
        // manual.
        int[][] intervals = {{R.id.idMainMenuAutoUpdateManual, 0}, {R.id.idMainMenuAutoUpdate120, 120000},
                {R.id.idMainMenuAutoUpdate90, 90000}, {R.id.idMainMenuAutoUpdate60, 60000},
                {R.id.idMainMenuAutoUpdate45, 45000}, {R.id.idMainMenuAutoUpdate30, 30000}};
        for (int[] interval : intervals) {
            choose(activity, interval[0]);
            assertTrue(menu(activity).findItem(interval[0]).isChecked());
            // What the refresh timers run on.
            assertEquals(interval[1], AppConfig.refreshInterval);
            // Auto refresh is on exactly when the interval is above zero, which is true for every
            // entry except Manual.
            assertEquals(interval[1] > 0, AppConfig.autoRefresh);
        }

        Menu colours = menu(activity).findItem(R.id.idMainMenuColour).getSubMenu();
        // Walks the first 19 items of the colour submenu; getItem fails if the submenu has fewer.
        for (int i = 0; i < 19; i++) {
            int item = colours.getItem(i).getItemId();
            // substring(16) drops the shared 16-character prefix "idMainMenuColour", turning
            // "idMainMenuColourAmber" into "Amber".
            String name = context.getResources().getResourceEntryName(item).substring(16); // Amber, BGrey, ...
            choose(activity, item);
            // Recreated: the old activity saved the settings on stop, the new one read them on start.
            activity = controller.get();
            // The item is checked on the recreated activity's menu, so the choice survived
            // recreation.
            assertTrue(name, menu(activity).findItem(item).isChecked());
            // The interval loop ended on 30 s, and a theme change must keep that choice.
            assertTrue(menu(activity).findItem(R.id.idMainMenuAutoUpdate30).isChecked());
            // The theme in effect must be the style named App<name>Theme, for example
            // AppAmberTheme.
            assertEquals(name, context.getResources().getIdentifier("App" + name + "Theme", "style",
                    context.getPackageName()), AppConfig.themeStyle);
        }
    }

    @Test
    public void updateBusDataOnOkOnly() throws Exception {
        // Choosing Update opens a confirmation dialog; cancelling it shows no toast, and only OK
        // starts the update.
        MainActivity activity = launch();
        choose(activity, R.id.idMainMenuUpdate);
        assertTrue(showing(R.string.strMainMenuUpdate, R.string.strMainMenuUpdateMsg));
        press(BUTTON_NEGATIVE);
        assertEquals(0, ShadowToast.shownToastCount());

        choose(activity, R.id.idMainMenuUpdate);
        press(BUTTON_POSITIVE);
        // OK toasts that the update is in progress, then the download runs and ends with the
        // completion dialog.
        assertEquals(context.getString(R.string.strMainUpdateInProgress), ShadowToast.getTextOfLatestToast());
        MainActivityTest.waitFor(() -> showing(R.string.strMainUpdateComplete, R.string.strMainUpdateCompleteMsg));
        // Stop 09011 exists only in the downloaded data, so finding it shows the database was
        // refilled from the server.
        assertNotNull(AppConfig.getStopByCode(context, "09011")); // a stop only DataMall's stand-in has
    }

    @Test
    public void shareSendsTheAppLink() {
        MainActivity activity = launch();
        choose(activity, R.id.idMainMenuShare);
        // Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND carrying the store link as
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void aboutAndReadMe() {
        MainActivity activity = launch();
        // About is dismissed with its positive button before Read me is chosen, so showing() then
        // sees the Read me dialog.
        choose(activity, R.id.idMainMenuAbout);
        assertTrue(showing(R.string.strMainMenuAbout, R.string.strMainMenuAboutMsg));
        press(BUTTON_POSITIVE);
        choose(activity, R.id.idMainReadMe);
        assertTrue(showing(R.string.strReadMe, R.string.strReadMeMsg));
    }

    @Test
    public void updateInfoOnceAfterUpgrade() {
        // One below the 24 stored by the @Before step, so this launch counts as the first after an
        // upgrade.
        settings.edit().putInt("VERSIONCODE", 23).commit();
        ActivityController<MainActivity> controller = MainActivityTest.launchController();
        assertTrue(showing(R.string.strAppUpdateHeader, R.string.strAppUpdateInfo));
        press(BUTTON_POSITIVE);
        // Pausing and stopping lets the activity save its settings on stop; resetting the dialog
        // shadow makes a null dialog() mean the second launch showed nothing.
        controller.pause().stop();
        ShadowAlertDialog.reset();
        launch();
        assertNull(dialog());
    }

    private boolean ratePrompt() {
        // The rate prompt is recognised by the app name as its title and strAppRater as its
        // message.
        return showing(R.string.app_name, R.string.strAppRater);
    }

    /** Moves the stored first check five days back. */
    private void fiveDaysAgo() {
        // 432000000 ms is 5 × 86,400,000 ms, that is five days.
        rater.edit().putLong("APPRATELASTCHECKDATE", System.currentTimeMillis() - 432000000L).commit();
    }

    @Test
    public void rateAppPrompt() {
        // Launches 1 to 5 show no prompt; after the first launch stores a check date within the
        // last minute and that date is moved back five days, the sixth launch shows it.
        for (int start = 1; start <= 6; start++) {
            launch();
            if (start == 1) {
                assertTrue(System.currentTimeMillis() - rater.getLong("APPRATELASTCHECKDATE", 0) < 60000);
                fiveDaysAgo();
            }
            assertEquals("start " + start, start == 6, ratePrompt());
        }
        // Choosing the negative button means the prompt is not shown at the next launch.
        press(BUTTON_NEGATIVE);
        launch();
        assertFalse(ratePrompt());

        for (int button : new int[]{BUTTON_POSITIVE, BUTTON_NEUTRAL}) {
            // Clearing the stored do-not-show flag and moving the date back lets the prompt appear
            // again for each button tried.
            rater.edit().putBoolean("APPRATEDONOTSHOW", false).commit();
            fiveDaysAgo();
            MainActivity activity = launch();
            assertTrue(ratePrompt());
            shadowOf(activity).clearNextStartedActivities();
            press(button);
            Intent store = shadowOf(activity).getNextStartedActivity();
            // The positive button opens the store page for this package; the neutral button starts
            // no activity. After either, the next launch shows no prompt.
            assertEquals(button == BUTTON_POSITIVE ? "market://details?id=" + context.getPackageName() : null,
                    store == null ? null : store.getDataString());
            launch();
            assertFalse(ratePrompt());
        }
    }

    @Test
    public void backAsksToQuit() {
        MainActivity activity = launch();
        // Back on the main screen asks before quitting; the negative button leaves the activity
        // running.
        activity.onBackPressed();
        idle();
        assertTrue(showing(R.string.strMainAreYouSureQuit, 0));
        press(BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        // A bus number searched opens its route popup; back pressed as it opens asks nothing.
        EditText search = activity.findViewById(R.id.idMainEditText);
        // Searching a bus number opens its route popup as a dialog fragment tagged
        // fragment_bus_route.
        search.setText("7");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        activity.onBackPressed();
        idle();
        // While that popup is opening, back does not add the quit dialog fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_dialog_quit"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_bus_route")).dismiss();
        idle();

        activity.onBackPressed();
        idle();
        // With the popup dismissed, back asks again, and the positive button finishes the
        // activity.
        press(BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
