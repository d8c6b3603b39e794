/*
 * Maps each tab position to a newly built fragment: 0 FavouritesFragment, 1 BusStopMapFragment, 2
 * StopListFragment, 3 MrtFragment, and 4 or higher TwitterListFragment. getCount returns the count
 * given at construction, which limits how many positions the pager asks for.
 */
package com.brimetia.sgtransport;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages of the main tabs, in the order setupTabs adds the tabs.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private int count;

    public MainPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FavouritesFragment();
            case 1:
                return new BusStopMapFragment();
            case 2:
                return new StopListFragment();
            case 3:
                return new MrtFragment();
            default:
                return new TwitterListFragment();
        }
    }

    @Override
    public int getCount() {
        return count;
    }
}
