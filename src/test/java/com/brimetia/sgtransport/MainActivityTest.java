/*
 * Holds the launch helpers the other test classes share, plus one test of startup settings and tab
 * switching. launchController starts MainActivity from the package's launcher intent, takes it
 * through setup and idles the main looper. waitFor keeps idling and polling so that results the
 * app posts from background threads get delivered. DataMallServer and NtpServer start once before
 * this class, and the other classes call startServers themselves.
 */
package com.brimetia.sgtransport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import server.DataMallServer;
import server.NtpServer;

/** MainActivity started as a user starts it, through its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void startServers() throws Exception {
        DataMallServer.start();
        NtpServer.start();
    }

    /** Starts the launcher activity with the saved settings and lets the main looper run. */
    static ActivityController<MainActivity> launchController() {
        Context context = RuntimeEnvironment.getApplication();
        // The package's launcher intent resolves MainActivity the way the home screen would start
        // it.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs what create, start and resume posted, so callers see the state those posts set up.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static MainActivity launch() {
        return launchController().get();
    }

    /** Runs the main looper until the app's background work makes the condition true (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with 50 ms sleeps give the 10 s bound; each round idles first, so results
        // posted from background threads reach the views before the condition is checked.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void startsWithSavedSettingsAndShowsEveryTab() {
        Context context = RuntimeEnvironment.getApplication();
        // Written before launch so startup reads them: the teal theme and a 60000 ms refresh
        // interval.
        context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit()
                .putInt("GENSTYLE", R.style.AppTealTheme).putInt("GENREFRESHINTERVAL", 60000).commit();
        MainActivity activity = launch();

        assertEquals(60000, AppConfig.refreshInterval);
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        assertEquals(context.getColor(R.color.tealA), accent.data);
        // AppConfig keeps the accent colour resolved from the theme, here tealA.
        assertEquals(accent.data, AppConfig.accentColour);

        TabLayout tabs = activity.findViewById(R.id.idMainTabLayout);
        ViewPager pager = activity.findViewById(R.id.idMainViewPager);
        String[] names = {"Favourites", "Map", "List", "MRT", "Others"};
        assertEquals(names.length, tabs.getTabCount());
        // Ends on tab 0, and starting from 1 makes every select move away from the tab selected
        // before it.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // The MRT and Others tabs hide the search bar.
            assertEquals(i >= 3 ? View.GONE : View.VISIBLE,
                    activity.findViewById(R.id.idMainEditText).getVisibility());
        }
    }
}
