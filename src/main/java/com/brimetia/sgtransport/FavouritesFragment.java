/*
 * Shows the user's saved bus stops as an expandable list, one group per stop and one child per
 * bus, and keeps their arrival times current. Favourites and a stop-code-to-index map are static,
 * loaded from a private file when the activity is created and written back on every stop;
 * displayedStops is the adapter's copy, refilled from favourites by updateList. requestTimes holds
 * one last-request time per group and throttles refreshes started by scrolling, expanding,
 * swiping, a timer or host messages. Arrivals are fetched on background threads and written back
 * on the UI thread. Tapping a bus fetches its arrival and passes a bundle to the host, while a
 * long press removes a stop or a bus, after a confirm dialog unless the user opted out.
 */
package com.brimetia.sgtransport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class FavouritesFragment extends android.support.v4.app.Fragment implements SwipeRefreshLayout.OnRefreshListener, MessageListener {
    /**
     * Name of the private file holding the serialized favourites list followed by the index map;
     * onActivityCreated must read the two objects in the same order onStop writes them.
     */
    private final String FILE_NAME = "USEREDATA";
    /**
     * Sort order codes, saved to preferences under FAVORDER and mapped to menu items in
     * onCreateOptionsMenu, so renumbering them changes the meaning of a stored preference.
     */
    private final int ORDER_DEFAULT = 0;
    private final int ORDER_BY_ROAD = 1;
    private final int ORDER_BY_ROAD_DESC = 2;
    private final int ORDER_BY_NAME = 3;
    private final int ORDER_BY_NAME_DESC = 4;

    /**
     * Maps a stop code to its index in favourites; static, so every instance of this fragment
     * shares it, and it must be rebuilt whenever favourites is reordered or shrinks, as
     * rebuildStopIndex and removeFavourite do.
     */
    private static ConcurrentHashMap<String, Integer> stopIndexByCode = new ConcurrentHashMap<>();
    /**
     * Master list of saved stops, also static; onActivityCreated replaces it with the list read
     * from the file.
     */
    private static ArrayList<BusStop> favourites = new ArrayList<>();

    /**
     * The adapter is bound to the instance created in onCreateView, so later updates must clear
     * and refill this list rather than assign a new one.
     */
    private ArrayList<BusStop> displayedStops = new ArrayList<>();
    private FavouritesAdapter adapter;
    private MessageListener callbacks;
    private ExpandableListView listView;
    /**
     * Holds only the most recently started refresh thread, so stopThreads can interrupt only that
     * one.
     */
    private Thread updateThread;
    /**
     * At most one tap fetch runs at a time; taps while it is alive are ignored.
     */
    private Thread clickThread;
    private Timer refreshTimer = null;
    /**
     * Epoch milliseconds of the last request per group index, where 0 lets the next refreshGroup
     * call through at once; null until message 12 or 7 arrives, and refreshGroup does nothing
     * while it is null.
     */
    private ArrayList<Long> requestTimes;

    private SwipeRefreshLayout refreshLayout;

    private int sortOrder;
    /**
     * Set by a long press and read by removeFavourite, possibly only after the confirm dialog
     * returns; a child of -1 means the whole stop.
     */
    private int selectedGroup;
    private int selectedChild;
    private boolean doNotShowConfirm;
    /**
     * Toggled only in the case where every row fits on screen.
     */
    private boolean fabHidden;
    /**
     * atEnd and lastReached are written by onScroll and read when scrolling stops.
     */
    private boolean atEnd;
    private boolean lastReached;
    /**
     * Gates only the preference write in onStop; the favourites file is written on every stop
     * regardless.
     */
    private boolean needsSave = false;
    /**
     * elapsedRealtime of the last accepted child tap, used for a one-second debounce.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fav, container, false);
        Log.d("---> onCreateView", "Fav");

        listView = (ExpandableListView) rootView.findViewById(android.R.id.list);

        // A fresh list each time the view is created, so the new adapter never shares rows with a
        // previous view.
        displayedStops = new ArrayList<>();
        adapter = new FavouritesAdapter(getContext(), displayedStops);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (view.getId() == android.R.id.list) {
                    // The button is looked up from the window's root view rather than from this
                    // fragment's layout.
                    final FloatingActionButton fab = (FloatingActionButton) view.getRootView().findViewById(R.id.idMainFAB);

                    // Scrolling ended
                    if (scrollState == 0) {
                        // reset is false, so groups refreshed within the last interval are
                        // skipped.
                        if (AppConfig.autoRefresh) {
                            refreshOpenGroups(false);
                        }
                        // All items fit on the screen
                        if (atEnd) {
                            // When every row fits, each idle event flips the button: it slides
                            // down by its height plus bottom margin, for example 56 + 16 = 72 px,
                            // then the next idle event slides it back to 0.
                            if (!fabHidden) {
                                fabHidden = true;
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                                int fabBottomMargin = params.bottomMargin;
                                fab.animate().translationY(fab.getHeight() + fabBottomMargin).setInterpolator(new LinearInterpolator()).start();
                            } else {
                                fabHidden = false;
                                fab.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
                            }
                            // At the last item (not necessarily bottom of screen)
                        } else {
                            // Otherwise the button is hidden while the last row is on screen and
                            // shown again once the list is scrolled away from it.
                            if (lastReached) {
                                Log.d("---> On Changed", "Last Reached " + scrollState);
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
                                int fabBottomMargin = params.bottomMargin;
                                fab.animate().translationY(fab.getHeight() + fabBottomMargin).setInterpolator(new LinearInterpolator()).start();
                            } else {
                                fab.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getId() == android.R.id.list) {
                    // For example, 10 rows with the first visible at 6 and 4 visible gives
                    // lastReached true; atEnd needs all rows visible, such as 4 of 4.
                    lastReached = totalItemCount == (firstVisibleItem + visibleItemCount);
                    atEnd = totalItemCount == visibleItemCount;
                }
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding forces a request (reset true) whatever the elapsed time, and still
                // stamps the request time.
                if (AppConfig.autoRefresh) {
                    refreshGroup(groupPosition, true);
                }
            }
        });

        // Show timings for selected bus (Long press to delete)
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {

                // Taps within 1000 ms of the last accepted tap are dropped; the time is stamped
                // before the thread check, so a tap ignored because clickThread is busy still
                // restarts the window.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return false;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                // These values are read on the UI thread before the worker starts and captured as
                // finals, so a later change to displayedStops does not alter this fetch.
                final String busNo = displayedStops.get(groupPosition).getBuses().get(childPosition).getBusNo();
                final String stopCode = displayedStops.get(groupPosition).getCode();
                final String roadName = displayedStops.get(groupPosition).getRoadName();
                final String description = displayedStops.get(groupPosition).getDescription();

                // The route arrays are indexed by direction; the arrival is fetched for the stop
                // at position on that route, which need not be the tapped stop's code.
                BusRouteLoadResult result = AppConfig.getRouteSelection(getContext(), stopCode, busNo);
                final int direction = result.getDirection();
                final int position = result.getPosition();
                final ArrayList<BusRouteEntry> routes = result.getRoutes()[direction];
                // The fetcher is built here on the UI thread with a key from ApiKeyStore and only
                // used inside the worker.
                final BusDataUpdater fetcher = new BusDataUpdater(getContext(), new ApiKeyStore(getContext()).getKey("K"));

                // Both branches return false, so the tap is not reported as consumed whether or
                // not a fetch starts.
                if (null == clickThread || !clickThread.isAlive()) {
                    clickThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Bus bus = fetcher.getBus(routes.get(position).getBusStopCode(), busNo);
                            // A null result ends the worker silently, with no toast and no message
                            // to the host.
                            if (bus != null) {
                                // Check to see if bus is currently operating
                                if (bus.getTimings().get(0).getTiming().equals(getString(R.string.strNot))
                                        && bus.getTimings().get(1).getTiming().equals(getString(R.string.strIn))
                                        && bus.getTimings().get(2).getTiming().equals(getString(R.string.strOp))) {

                                    // Toasts must be shown from the UI thread, so each result is
                                    // posted there.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Bus " + busNo + " is not in operation at the moment.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    // Check if there is an available estimated arrival
                                } else if (bus.getTimings().get(0).getTiming().equals(getString(R.string.strNo))
                                        && bus.getTimings().get(1).getTiming().equals(getString(R.string.strEst))
                                        && bus.getTimings().get(2).getTiming().equals(getString(R.string.strAvail))) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(), "Bus " + busNo + " has no arrival estimate at the moment.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // Valid bus arrival times
                                    final Bundle b = new Bundle();
                                    // The bundle keys are what the receiver of message 50 reads;
                                    // POS is stored one less than the route index used for the
                                    // fetch, so index 5 is sent as 4.
                                    b.putString("BUSNO", busNo);
                                    b.putString("CODE", stopCode);
                                    b.putString("ROADNAME", roadName);
                                    b.putString("DESCRIPTION", description);
                                    b.putParcelableArrayList("BUSROUTEENTRYLIST", routes);
                                    b.putParcelable("BUSINFO", bus);
                                    b.putInt("POS", position - 1);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // callbacks is cleared in onDetach, so a worker that
                                            // finishes after detach sends nothing.
                                            if (null != callbacks) {
                                                callbacks.onMessage(50, b);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                    clickThread.start();
                    return false;
                } else {
                    return false;
                }
            }
        });

        // User prompted to remove item from list
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Both are reset so a child index from an earlier press is never reused; a group
                // press leaves selectedChild at -1, which removeFavourite treats as the whole
                // stop.
                selectedGroup = -1;
                selectedChild = -1;
                // The id is decoded as a packed position to tell a group row from a child row.
                if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                    selectedGroup = ExpandableListView.getPackedPositionGroup(id);
                } else if (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    selectedGroup = ExpandableListView.getPackedPositionGroup(id);
                    selectedChild = ExpandableListView.getPackedPositionChild(id);
                }

                // The user opted out of confirming, so removal happens straight away.
                if (doNotShowConfirm) {
                    removeFavourite();
                } else {
                    // Show a confirm dialog
                    android.support.v4.app.DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.strConfirmDelete), "",
                            getString(R.string.strOK), getString(R.string.strCancel), getString(R.string.strDoNotAskAgain), 0, 0);
                    // Request code 1 routes the dialog's result back to onActivityResult in this
                    // fragment.
                    dialog.setTargetFragment(FavouritesFragment.this, 1);
                    // The dialog cannot be dismissed by back or an outside touch, so it closes
                    // only through its buttons.
                    dialog.setCancelable(false);
                    if (null != getFragmentManager()) {
                        dialog.show(getFragmentManager(), "fragment_dialog");
                    }
                }
                // Returning true consumes the long press.
                return true;
            }
        });

        adapter.notifyDataSetChanged();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.idFavRefresh);
        // Swipe-down gestures call onRefresh below.
        refreshLayout.setOnRefreshListener(this);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the delete confirmation dialog
        if (1 == requestCode) {
            // The checkbox choice is kept whichever button was pressed, and needsSave makes onStop
            // store it.
            doNotShowConfirm = data.getBooleanExtra("DONOTSHOW", false);
            needsSave = true;

            // Any fragment tagged fragment_dialog in the child manager is removed before acting on
            // the result.
            android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            android.support.v4.app.Fragment prev = getChildFragmentManager().findFragmentByTag("fragment_dialog");
            if (prev != null) {
                ft.remove(prev).commit();
            }

            // Only OK removes; Cancel keeps the item but still keeps the checkbox choice.
            if (Activity.RESULT_OK == resultCode) {
                removeFavourite();
            }
        }
    }

    @Override
    public void onMessage(int msg, Bundle b) {
        switch (msg) {
            case 12:
                // Starts the periodic refresh, then sizes requestTimes to favourites with zeros so
                // each group's first request passes the interval check.
                startRefreshTimer();
                requestTimes = new ArrayList<>();
                for (int i = 0; i < favourites.size(); i++) {
                    requestTimes.add(0L);
                }
                break;
            case 10:
                // Immediately refresh this group
                int groupPosition = b.getInt("GROUPPOS");
                // Expanding also fires the expand listener, which refreshes when autoRefresh is
                // on; the call below forces a refresh either way.
                if (!listView.isGroupExpanded(groupPosition)) {
                    listView.expandGroup(groupPosition);
                }
                refreshGroup(groupPosition, true);
                break;
            case 44:
                stopThreads();
                break;
            case 7:
                int busPos = b.getInt("POS");
                // A POS of -1 adds or replaces the whole stop; any other value adds the bus at
                // that index.
                BusStop selectedStop = b.getParcelable("BUSSTOP");
                addFavourite(selectedStop, busPos);
                if (null == favourites || favourites.size() == 0) {
                    if (null != getView()) {
                        getView().findViewById(R.id.idFavHintText).setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != getView()) {
                        getView().findViewById(R.id.idFavHintText).setVisibility(View.GONE);
                    }
                }
                updateList();
                // requestTimes is rebuilt after every add, so all groups lose their throttle and
                // may refresh at once.
                requestTimes = new ArrayList<>();
                for (int i = 0; i < favourites.size(); i++) {
                    requestTimes.add(0L);
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement MessageListener, otherwise this cast throws
        // ClassCastException.
        callbacks = (MessageListener) getContext();
        Log.d("---> onAttach", "Fav");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fav, menu);
        // Checks the menu item for the current order, so sortOrder 2 checks idFavOrder2; an
        // unknown value returns without checking any item.
        int menuItemId = R.id.idFavOrder0;
        switch (sortOrder) {
            case ORDER_DEFAULT:
                menuItemId = R.id.idFavOrder0;
                break;
            case ORDER_BY_ROAD:
                menuItemId = R.id.idFavOrder1;
                break;
            case ORDER_BY_ROAD_DESC:
                menuItemId = R.id.idFavOrder2;
                break;
            case ORDER_BY_NAME:
                menuItemId = R.id.idFavOrder3;
                break;
            case ORDER_BY_NAME_DESC:
                menuItemId = R.id.idFavOrder4;
                break;
            default:
                return;
        }
        menu.findItem(menuItemId).setChecked(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Turns the confirm dialog back on for later long presses.
            case R.id.idFavDisplayConfirm:
                doNotShowConfirm = false;
                needsSave = true;
                return true;
            case R.id.idFavOrder0:
                // Each order item checks itself, stores the order and re-sorts; sortFavourites
                // sets needsSave so the order is kept.
                item.setChecked(true);
                sortOrder = ORDER_DEFAULT;
                sortFavourites(sortOrder);
                return true;
            case R.id.idFavOrder1:
                item.setChecked(true);
                sortOrder = ORDER_BY_ROAD;
                sortFavourites(sortOrder);
                return true;
            case R.id.idFavOrder2:
                item.setChecked(true);
                sortOrder = ORDER_BY_ROAD_DESC;
                sortFavourites(sortOrder);
                return true;
            case R.id.idFavOrder3:
                item.setChecked(true);
                sortOrder = ORDER_BY_NAME;
                sortFavourites(sortOrder);
                return true;
            case R.id.idFavOrder4:
                item.setChecked(true);
                sortOrder = ORDER_BY_NAME_DESC;
                sortFavourites(sortOrder);
                return true;
            case R.id.idFavReset:
                // Clears the shared list, the adapter's list and the index map; the next onStop
                // then writes the empty data over the file.
                favourites.clear();
                displayedStops.clear();
                stopIndexByCode.clear();
                doNotShowConfirm = false;
                adapter.notifyDataSetChanged();
                if (null != getView()) {
                    getView().findViewById(R.id.idFavHintText).setVisibility(View.VISIBLE);
                }
                needsSave = true;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Swipe down to refresh
    @Override
    public void onRefresh() {
        // refreshOpenGroups only starts threads and returns, so the spinner is cleared almost at
        // once; reset true skips the interval check.
        refreshLayout.setRefreshing(true);
        refreshOpenGroups(true);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starting values come from AppConfig and are written to preferences in onStop only after
        // a change.
        doNotShowConfirm = AppConfig.favDoNotShow;
        sortOrder = AppConfig.favOrder;

        // Reads the list and then the map, matching the write order in onStop; when the file is
        // missing or unreadable the error is printed and the static data already in memory is
        // kept.
        try (FileInputStream fileIn = getContext().openFileInput(FILE_NAME);
             ObjectInputStream in = new ObjectInputStream(fileIn)) {
            favourites = (ArrayList<BusStop>) in.readObject();
            stopIndexByCode = (ConcurrentHashMap<String, Integer>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }

        // onCreateView has already returned by this point, so getView normally yields the layout.
        if (null == favourites || favourites.size() == 0) {
            if (null != getView()) {
                getView().findViewById(R.id.idFavHintText).setVisibility(View.VISIBLE);
            }
        } else {
            if (null != getView()) {
                getView().findViewById(R.id.idFavHintText).setVisibility(View.GONE);
            }
            updateList();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MainActivity) getContext()).favouritesFragment = null;
        callbacks = null;
        Log.d("---> onDetach", "Fav");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends message 60 to the host on every start; callbacks was set in onAttach, which runs
        // before onStart.
        callbacks.onMessage(60, null);
    }

    // Save the data
    @Override
    public void onStop() {
        super.onStop();
        // Preferences are written only when the confirm setting or sort order changed.
        if (needsSave) {
            needsSave = false;
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("USERINFO", Context.MODE_PRIVATE).edit();
            editor.putBoolean("FAVDONOTSHOW", doNotShowConfirm);
            editor.putInt("FAVORDER", sortOrder);
            editor.apply();
        }

        // Background work is stopped before the file is written.
        stopThreads();
        // MODE_PRIVATE replaces the file, so it always holds the latest list followed by the map,
        // in the order onActivityCreated reads them.
        try (FileOutputStream fileOut = getContext().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
             ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            out.writeObject(favourites);
            out.writeObject(stopIndexByCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopThreads();
    }

    // Determine if expandable list groups currently shown and refresh them
    private void refreshOpenGroups(boolean reset) {
        // Only groups that are expanded and on screen are refreshed, with reset passed through to
        // refreshGroup.
        ArrayList<Integer> openGroups = getOpenGroups();
        for (int group : openGroups) {
            Log.d("---> Group ", group + " is open");
            refreshGroup(group, reset);
        }
    }

    // Check if enough time has elapsed before allowing a new request for a specific group
    private void refreshGroup(final int group, boolean reset) {
        // Does nothing until requestTimes exists and covers this group index.
        if (null != requestTimes && group < requestTimes.size()) {
            Long currentTimeMs = new Date().getTime();
            // For example, with the last request at 1000, now 20000 and an interval of 30000, the
            // diff of 19000 is too small, so nothing happens unless reset is true.
            Long diff = currentTimeMs - requestTimes.get(group);
            Log.d("---> Time Diff", diff + "");
            if (reset || diff >= AppConfig.refreshInterval) {
                // The time is stamped before the thread starts, so another call within the
                // interval is dropped even if this fetch fails.
                requestTimes.set(group, currentTimeMs);
                // Make the request, then spin the group indicator once the data has been loaded
                updateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final BusDataUpdater fetcher = new BusDataUpdater(getContext(), new ApiKeyStore(getContext()).getKey("K"));
                        if (null != displayedStops && displayedStops.size() > group) {
                            try {
                                // A sort or a removal may move another stop to this index before
                                // the write-back runs, so the arrivals go back to this stop
                                final BusStop stop = displayedStops.get(group);
                                // The fetch blocks this worker thread; a null result skips the
                                // write-back but the indicator below still spins.
                                final ArrayList<Bus> buses = fetcher.getBusArrivals(stop.getCode(), stop.getBuses());
                                if (null != buses) {
                                    // The stop's bus list is shared with the adapter, so it is
                                    // changed only on the UI thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Skips the write-back when the list has shrunk to
                                                // or below this index.
                                                if (displayedStops.size() <= group) {
                                                    return;
                                                }
                                                // Clear bus entries in the current bus stop and replace with the new info
                                                stop.getBuses().clear();
                                                stop.getBuses().addAll(buses);
                                                adapter.notifyDataSetChanged();
                                            } catch (IndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                // Spin the group indicator to show the group was updated
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The view may already be gone
                                        if (null != getView()) {
                                            // Looks up the view whose tag equals the boxed group
                                            // index; nothing spins if that row is not on screen.
                                            ImageView imageView = (ImageView) getView().findViewWithTag(group);
                                            if (null != imageView) {
                                                // One full turn about the view's centre, lasting 500
                                                // ms.
                                                RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
                                                        Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                                                rotateAnimation.setDuration(500);
                                                imageView.startAnimation(rotateAnimation);
                                            }
                                        }
                                    }
                                });

                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                updateThread.start();
            }
        }
    }

    private void addFavourite(BusStop selectedStop, int position) {
        // Copies the bus list so that later edits to the saved stop do not change the caller's
        // list; the Bus objects themselves stay shared.
        ArrayList<Bus> buses = new ArrayList<>(selectedStop.getBuses());
        BusStop sortedStop = new BusStop(selectedStop.getCode(), selectedStop.getRoadName(), selectedStop.getDescription(), selectedStop.getLatitude(), selectedStop.getLongitude(), buses);

        // Check if the code is already in the favourites list
        if (stopIndexByCode.containsKey(sortedStop.getCode())) {
            int index = stopIndexByCode.get(sortedStop.getCode());
            // A POS of -1 replaces the stop in place, keeping its index, so the map needs no
            // change and no sort is done.
            if (position == -1) {
                // The whole bus stop should replace it with the newly selected bus stop
                favourites.set(index, sortedStop);
                Toast.makeText(getContext(), "Replacing all entries in Bus Stop " + sortedStop.getDescription(), Toast.LENGTH_LONG).show();
            } else {
                // Add the selected bus to the stop
                // If bus is already in the list, prevent it from being added again
                boolean alreadyExists = false;
                // Duplicates are detected by bus number only.
                for (Bus bus : favourites.get(index).getBuses()) {
                    if (bus.getBusNo().equals(sortedStop.getBuses().get(position).getBusNo())) {
                        alreadyExists = true;
                        Toast.makeText(getContext(), "Bus " + bus.getBusNo() + " at " + sortedStop.getDescription() + " is already in the favourites.", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if (!alreadyExists) {
                    favourites.get(index).getBuses().add(sortedStop.getBuses().get(position));
                    // Sort buses alphanumerically by bus number
                    Collections.sort(favourites.get(index).getBuses(), new Comparator<Bus>() {
                        @Override
                        public int compare(Bus b1, Bus b2) {
                            return b1.getBusNo().compareTo(b2.getBusNo());
                        }
                    });
                    Toast.makeText(getContext(), "Bus " + sortedStop.getBuses().get(position).getBusNo() + " at " + sortedStop.getDescription() + " has been added to the favourites.", Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Add new bus stop to the favourites list
            // Add the code to the container
            int nextIndex = favourites.size();
            stopIndexByCode.put(sortedStop.getCode(), nextIndex);
            requestTimes.add(0L);
            if (position == -1) {
                // Add all buses at this bus stop to the list
                favourites.add(sortedStop);
                Toast.makeText(getContext(), "All buses at bus stop " + sortedStop.getDescription() + " have been added to the favourites.", Toast.LENGTH_LONG).show();
            } else {
                // Add only the selected bus
                ArrayList<Bus> sortedBuses = new ArrayList<>();
                sortedBuses.add(sortedStop.getBuses().get(position));
                BusStop newStop = new BusStop(sortedStop.getCode(), sortedStop.getRoadName(), sortedStop.getDescription(), sortedStop.getLatitude(), sortedStop.getLongitude(), sortedBuses);
                favourites.add(newStop);
                Toast.makeText(getContext(), "Bus " + sortedStop.getBuses().get(position).getBusNo() + " at bus stop " + sortedStop.getDescription() + " has been added to the favourites.", Toast.LENGTH_LONG).show();
            }
            // With ORDER_DEFAULT this only collapses groups and the new stop stays last; other
            // orders re-sort and rebuild the map.
            sortFavourites(sortOrder);
        }
    }

    // Rebuild the code-to-index map since the index order has changed
    private void rebuildStopIndex() {
        // Every group is also collapsed, since a sort moves stops to different rows.
        stopIndexByCode.clear();
        for (int i = 0; i < favourites.size(); ++i) {
            stopIndexByCode.put(favourites.get(i).getCode(), i);
            listView.collapseGroup(i);
        }
    }

    private void collapseAllGroups() {
        for (int i = 0; i < favourites.size(); ++i) {
            listView.collapseGroup(i);
        }
    }

    // Make a list of all currently open groups in the list
    private ArrayList<Integer> getOpenGroups() {
        ArrayList<Integer> openGroups = new ArrayList<>();

        // Walks the flat visible rows and converts each one to a group or child position.
        int firstVisible = listView.getFirstVisiblePosition();
        int lastVisible = listView.getLastVisiblePosition();

        // Set when the first visible row is a child whose group is scrolled off
        boolean addFirst = false;

        // For example, if the top row is a child of group 2 and the next group row is group 3,
        // group 2 is added, then group 3 if it is expanded.
        for (int position = firstVisible; position <= lastVisible; ++position) {
            long packedPosition = listView.getExpandableListPosition(position);
            int positionType = ExpandableListView.getPackedPositionType(packedPosition);
            if (positionType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                int groupIndex = ExpandableListView.getPackedPositionGroup(packedPosition);
                // The group before this one owns the child shown at the top
                if (addFirst) {
                    openGroups.add(groupIndex - 1);
                    addFirst = false;
                }
                // If the group is expanded, add it to the list
                if (listView.isGroupExpanded(groupIndex)) {
                    openGroups.add(groupIndex);
                }
            }

            // If at the top of the list and there is a child visible then the group is not visible
            if (positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD && position == firstVisible) {
                // Marks that the group owning the top row has scrolled off, so the next group row
                // adds its predecessor.
                addFirst = true;
            }
        }

        return openGroups;
    }

    // Stop the refresh timer and threads
    private void stopThreads() {
        // Cancels the timer, then interrupts the latest refresh thread and the tap thread if they
        // are still alive.
        cancelRefreshTimer();

        if (updateThread != null && updateThread.isAlive()) {
            updateThread.interrupt();
        }
        if (clickThread != null && clickThread.isAlive()) {
            clickThread.interrupt();
        }
    }

    private void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            // A cancelled Timer cannot be scheduled again, so it is dropped and startRefreshTimer
            // creates a new one.
            refreshTimer = null;
        }
    }

    private void startRefreshTimer() {
        // With autoRefresh off no timer is created and refreshes happen only on demand.
        if (AppConfig.autoRefresh) {
            // Start the timer to refresh open groups at the specified interval
            refreshTimer = new Timer();
            // The first run comes at once (delay 0), then every refreshInterval milliseconds, on
            // the Timer's own thread.
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The list view and requestTimes belong to the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // reset is true, so each tick refreshes every open group whatever its
                            // last request time.
                            refreshOpenGroups(true);
                        }
                    });
                }
            }, 0, AppConfig.refreshInterval);
        }
    }

    private void updateList() {
        // Posted to the UI thread so callers on any thread may use it; the copy happens later, not
        // before this method returns.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same list instance is refilled because the adapter holds it.
                displayedStops.clear();
                displayedStops.addAll(favourites);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void resetRequestTimes() {
        // Indices change meaning after a sort, so every group may request again at once.
        for (int i = 0; i < requestTimes.size(); ++i) {
            requestTimes.set(i, 0L);
        }
    }

    // User has chosen to remove list item data
    private void removeFavourite() {
        // A child of -1 removes the whole stop together with its map entry and its request time.
        if (selectedChild == -1) {
            stopIndexByCode.remove(favourites.get(selectedGroup).getCode());
            favourites.remove(selectedGroup);
            requestTimes.remove(selectedGroup);
        } else {
            favourites.get(selectedGroup).getBuses().remove(selectedChild);
            // Removing a stop's last bus removes the stop and its request slot too.
            if (favourites.get(selectedGroup).getBuses().size() == 0) {
                favourites.remove(selectedGroup);
                requestTimes.remove(selectedGroup);
            }
        }
        if (null == favourites || favourites.size() == 0) {
            // With nothing left, the timer and threads are stopped and the hint is shown.
            stopThreads();
            stopIndexByCode.clear();
            updateList();
            if (null != getView()) {
                getView().findViewById(R.id.idFavHintText).setVisibility(View.VISIBLE);
            }
        } else {
            // Indices after the removed stop have shifted
            stopIndexByCode.clear();
            for (int i = 0; i < favourites.size(); ++i) {
                stopIndexByCode.put(favourites.get(i).getCode(), i);
            }
            updateList();
        }
    }

    // Sort the lists as per chosen order
    private void sortFavourites(int order) {
        // Set even for the default order, so onStop saves the chosen order.
        needsSave = true;
        switch (order) {
            // The default order does not reorder stops; it only collapses the groups.
            case ORDER_DEFAULT:
                collapseAllGroups();
                break;
            case ORDER_BY_ROAD:
                // compareTo is case-sensitive, so "Zion Road" sorts before "alpha Road", with
                // every uppercase letter before any lowercase one.
                Collections.sort(favourites, new Comparator<BusStop>() {
                    @Override
                    public int compare(BusStop b1, BusStop b2) {
                        return b1.getRoadName().compareTo(b2.getRoadName());
                    }
                });
                // The copy to the adapter is posted, while the map and request times are rebuilt
                // at once for the new order.
                updateList();
                rebuildStopIndex();
                resetRequestTimes();
                break;
            case ORDER_BY_ROAD_DESC:
                Collections.sort(favourites, new Comparator<BusStop>() {
                    @Override
                    public int compare(BusStop b1, BusStop b2) {
                        return b2.getRoadName().compareTo(b1.getRoadName());
                    }
                });
                updateList();
                rebuildStopIndex();
                resetRequestTimes();
                break;
            case ORDER_BY_NAME:
                Collections.sort(favourites, new Comparator<BusStop>() {
                    @Override
                    public int compare(BusStop b1, BusStop b2) {
                        return b1.getDescription().compareTo(b2.getDescription());
                    }
                });
                updateList();
                rebuildStopIndex();
                resetRequestTimes();
                break;
            case ORDER_BY_NAME_DESC:
                Collections.sort(favourites, new Comparator<BusStop>() {
                    @Override
                    public int compare(BusStop b1, BusStop b2) {
                        return b2.getDescription().compareTo(b1.getDescription());
                    }
                });
                updateList();
                rebuildStopIndex();
                resetRequestTimes();
                break;
        }
    }
}
