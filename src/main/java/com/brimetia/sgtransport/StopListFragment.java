/*
 * Keeps the list tab's stops in one list that its FavouritesAdapter shares, and reacts to numbered
 * messages from the host activity. Messages 0, 4, 5 and 11 replace the stops with the parcelled
 * list under BUSSTOPLIST, 9 opens or refreshes a group, and 44 stops the running fetch. Expanding
 * a group starts a background thread that fetches that stop's arrivals, then redraws the list on
 * the UI thread. Only the latest thread is remembered, so stopThreads can interrupt only that one.
 */
package com.brimetia.sgtransport;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * The list tab: the stops MainActivity sends, each with its buses and their next three arrivals,
 * fetched when a stop is opened or refreshed.
 */
public class StopListFragment extends Fragment implements MessageListener {
    private ArrayList<BusStop> busStops = new ArrayList<>();
    private FavouritesAdapter adapter;
    private ExpandableListView listView;
    private Thread updateThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lists, container, false);
        listView = (ExpandableListView) rootView.findViewById(android.R.id.list);
        // The adapter keeps busStops, which is only refilled from here on.
        adapter = new FavouritesAdapter(getContext(), busStops);
        listView.setAdapter(adapter);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                refreshGroup(groupPosition);
            }
        });
        return rootView;
    }

    @Override
    public void onMessage(int messageID, Bundle data) {
        switch (messageID) {
            case 0:
            case 4:
            case 5:
            case 11:
                ArrayList<BusStop> list = data.getParcelableArrayList("BUSSTOPLIST");
                showStops(list);
                // Message 5 opens the stop it names.
                if (messageID == 5 && listView != null) {
                    for (int i = 0; i < busStops.size(); i++) {
                        // Every stop whose code equals CODE is expanded, and each expansion starts
                        // a fetch through the expand listener.
                        if (busStops.get(i).getCode().equals(data.getString("CODE"))) {
                            listView.expandGroup(i);
                        }
                    }
                }
                break;
            case 9:
                // Opening a group fetches its arrivals.
                int groupPosition = data.getInt("GROUPPOS");
                // listView is not null-checked here, so message 9 needs the view to exist already.
                if (listView.isGroupExpanded(groupPosition)) {
                    refreshGroup(groupPosition);
                } else {
                    listView.expandGroup(groupPosition);
                }
                break;
            case 44:
                stopThreads();
                break;
        }
    }

    private void showStops(ArrayList<BusStop> list) {
        stopThreads();
        // Groups are collapsed first, as each position will show another stop.
        if (listView != null) {
            for (int i = 0; i < busStops.size(); i++) {
                listView.collapseGroup(i);
            }
        }
        // The list is cleared and refilled in place, not replaced, because the adapter holds this
        // same list object; a null list leaves the tab empty.
        busStops.clear();
        if (list != null) {
            busStops.addAll(list);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshGroup(int groupPosition) {
        Context context = getContext();
        // Returns without fetching when the fragment has no context or the position is past the
        // end of the current list.
        if (context == null || groupPosition >= busStops.size()) {
            return;
        }
        final BusStop busStop = busStops.get(groupPosition);
        // Each fetch builds a new updater and reads the key named K from a new key store.
        final BusDataUpdater updater = new BusDataUpdater(context, new ApiKeyStore(context).getKey("K"));
        updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The arrivals are replaced in the stop's own Bus objects.
                ArrayList<Bus> buses = updater.getBusArrivals(busStop.getCode(), busStop.getBuses());
                Activity activity = getActivity();
                // Skips the redraw on a null result or when the fragment has no activity;
                // otherwise notifyDataSetChanged has to run on the UI thread, hence runOnUiThread.
                if (buses != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        updateThread.start();
    }

    /**
     * The thread is only interrupted, not waited for, so a fetch already under way may still
     * finish.
     */
    private void stopThreads() {
        if (updateThread != null && updateThread.isAlive()) {
            updateThread.interrupt();
        }
    }

    @Override
    public void onStart() {
        // Afterwards it sends message 62 to the activity, which must implement MessageListener or
        // the cast throws.
        super.onStart();
        ((MessageListener) getActivity()).onMessage(62, null);
    }

    @Override
    public void onDetach() {
        // The cast ties this fragment to MainActivity; clearing listFragment drops the activity's
        // reference to this fragment.
        super.onDetach();
        ((MainActivity) getContext()).listFragment = null;
    }
}
