/*
 * Shows a dialog of upcoming arrivals for one bus service at one stop, built from the argument
 * Bundle passed to newInstance. On view creation it fills the header from the bundle and binds an
 * adapter over the shared busEntries list. It then calls loadNextBuses, which adds up to three
 * known arrivals on the UI thread and starts a worker thread. The worker walks backwards along the
 * route, compares each earlier stop's buses with the previous ones to estimate later arrivals, and
 * posts new rows back to the UI thread. Pausing interrupts the worker, and detaching sends a
 * message to the host.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NextBusFragment extends DialogFragment {
    /**
     * Set from the host context in onAttach; the cast throws ClassCastException if the host does
     * not implement MessageListener.
     */
    private MessageListener callback;
    /**
     * Backs the list adapter. It is changed only on the UI thread: directly in onViewCreated, and
     * through runOnUiThread from the worker.
     */
    private ArrayList<BusArrival2> busEntries;
    private ArrayAdapter adapter;
    private Bundle arguments;
    /**
     * Holds the worker running computeArrivals, so onPause can interrupt it.
     */
    private Thread t;

    public static NextBusFragment newInstance(Bundle bundle) {
        NextBusFragment fragment = new NextBusFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_next_bus, container);
    }

    @Override
    public void onAttach(Context cxt) {
        super.onAttach(cxt);
        callback = (MessageListener) getContext();
        // Cached here so onViewCreated and the worker thread can read the keys later.
        arguments = getArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getDialog().getWindow() != null)
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        TextView nextBusMainText = view.findViewById(R.id.idNextBusMainText);
        nextBusMainText.setText(arguments.getString("DESCRIPTION"));

        String selectedBusStopCode = arguments.getString("CODE");

        TextView nextBusSubText = view.findViewById(R.id.idNextBusSubText);
        String str = arguments.getString("ROADNAME") + " (" + selectedBusStopCode + ")";
        nextBusSubText.setText(str);

        TextView nextBusText = view.findViewById(R.id.idNextBusText);
        String selectedBusNo = arguments.getString("BUSNO");
        // Appends the bus number to whatever text the layout already gives this view.
        str = nextBusText.getText().toString() + " " + selectedBusNo;
        nextBusText.setText(str);

        ListView listView = view.findViewById(R.id.idNextBusList);
        busEntries = new ArrayList<>();
        // The adapter keeps the same list reference, so adding to busEntries and then calling
        // notifyDataSetChanged updates the ListView.
        adapter = new NextBusAdapter(getContext(), R.layout.fragment_next_bus_list_body, busEntries);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Runs after the adapter exists, because loadNextBuses notifies it.
        loadNextBuses(selectedBusStopCode, selectedBusNo);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Sends code 88 with a null payload to the host every time the dialog detaches.
        callback.onMessage(88, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); //Controlling width and height.
        }
    }

    @Override
    public void onPause() {
        // Interrupts the worker only if it was started and is still alive.
        if(t != null && t.isAlive())
            t.interrupt();
        super.onPause();
    }

    private class NextBusAdapter extends ArrayAdapter {
        Context context;
        int lyt;
        ArrayList<BusArrival2> items;

        NextBusAdapter(Context cxt, int r, ArrayList<BusArrival2> list) {
            // The superclass gets no list, so its own storage stays empty; getCount and getView
            // read the shared items list instead.
            super(cxt, r);
            context = cxt;
            lyt = r;
            items = list;
        }
        public int getCount() { return items.size(); }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;
            // Inflates a new row only when the ListView has no recycled view to reuse.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(lyt, null);
            }
            TextView textView = row.findViewById(R.id.idNextBusBodyText1);
            // The three columns show the running index, the minutes text and the clock time.
            textView.setText(String.valueOf(items.get(position).getIndex()));
            textView = row.findViewById(R.id.idNextBusBodyText2);
            textView.setText(items.get(position).getMinutes());
            textView = row.findViewById(R.id.idNextBusBodyText3);
            textView.setText(items.get(position).getTime());

            return row;
        }
    }

    private void loadNextBuses(final String stopCode, final String busNo) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.CHINA);
        String strDate = dateFormat.format(new Date());
        Bus bus = arguments.getParcelable("BUSINFO");
        // Numbers the rows from 1. Its final value is passed to the worker so computed rows
        // continue the numbering. For example, two usable timings add rows 1 and 2, and the worker
        // starts at 3.
        int i = 1;
        // Show the three arrivals already known for the selected stop
        for(int k = 0; k < 3; k++) {
            // Assumes the bundled Bus carries at least three timings.
            BusArrival busArrival = bus.getTimings().get(k);
            String timing = busArrival.getTiming();
            // If a timing equals any of these three strings, the method returns before the worker
            // starts, so only rows already added are shown.
            if(timing.equals(getString(R.string.strNot)) || timing.equals(getString(R.string.strIn)) || timing.equals(getString(R.string.strOp))) {
                return;
            }
            // Not-applicable timings add no row and use up no number.
            if(!timing.equals(getString(R.string.strNotApplicable))) {
                String clockTime = addToClock(strDate, timing);
                BusArrival2 newArr = new BusArrival2(i, timing, clockTime);
                ++i;
                busEntries.add(newArr);
                Log.d("", "here 1");
            }
            if (busEntries != null) {
                Log.d("", "here 2");
                adapter.notifyDataSetChanged();
            }
        }

        final int finalI = i;
        // Runs computeArrivals off the UI thread. Any exception is only printed.
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    computeArrivals(stopCode, busNo, finalI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    private void computeArrivals(String selectedBusStopCode, String selectedBusNo, int start) {
        BusDataUpdater updater = new BusDataUpdater(getContext(), new ApiKeyStore(getContext()).getKey(""));
        String bNot = getString(R.string.strNotApplicable);
        // Running offset in minutes between the selected stop and the earlier stop being examined.
        int diff1 = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.CHINA);
        String strDate = dateFormat.format(new Date());
        Bus refBus, tempBus;
        // Index into the route list. It starts at the selected stop and counts down to 0.
        int stopNo = arguments.getInt("POS");
        ArrayList<BusRouteEntry> busRouteEntries = arguments.getParcelableArrayList("BUSROUTEENTRYLIST");

        // Starting from refStop, go backwards until a stop is found intersecting offered data from API
        refBus = arguments.getParcelable("BUSINFO");
        tempBus = refBus;
        while(stopNo >= 0) {
            // Stops marked "-" are skipped without a query, but stopNo still decreases.
            if(!busRouteEntries.get(stopNo).getAvailability().equals("-")) {
                // Get timing difference between refBus and next iteration,
                if(tempBus == null)
                    break;
                // The previous stop's result becomes the reference before the next earlier stop is
                // fetched.
                refBus = new Bus(tempBus.getBusNo(), tempBus.getTimings());
                // A null result ends the walk.
                tempBus = updater.getBus(busRouteEntries.get(stopNo).getBusStopCode(), selectedBusNo);

                if(tempBus == null) {
                    break;
                }

                // The earlier stop's first bus lies within 0.005 degrees of the reference's first
                // bus, so they are taken as the same vehicle. Only the offset grows here, and no
                // row is added.
                if(Math.abs(refBus.getTimings().get(0).getLatitude() - tempBus.getTimings().get(0).getLatitude()) <= 0.005
                        && Math.abs(refBus.getTimings().get(0).getLongitude() - tempBus.getTimings().get(0).getLongitude()) <= 0.005) {
                    // A reference position at the origin carries no usable location
                    if((refBus.getTimings().get(0).getLatitude() - 0) <= 0.000001f
                            && (refBus.getTimings().get(0).getLongitude() - 0) <= 0.000001f) {
                        break;
                    }
                    // Falls back to the second pair, then the third pair, when either timing in
                    // the current pair is not applicable.
                    String time1 = refBus.getTimings().get(0).getTiming();
                    String time2 = tempBus.getTimings().get(0).getTiming();
                    if(time1.equals(bNot) || time2.equals(bNot)) {
                        time1 = refBus.getTimings().get(1).getTiming();
                        time2 = tempBus.getTimings().get(1).getTiming();
                    }
                    if(time1.equals(bNot) || time2.equals(bNot)) {
                        time1 = refBus.getTimings().get(2).getTiming();
                        time2 = tempBus.getTimings().get(2).getTiming();
                    }
                    if(time1.equals(bNot) || time2.equals(bNot)) {
                        break;
                    }

                    // Offset in minutes, accumulated over the stops passed so far
                    diff1 += time1.equals("Arr") ? 0 : Integer.parseInt(time1);
                    diff1 -= time2.equals("Arr") ? 0 : Integer.parseInt(time2);
                } else if((Math.abs(refBus.getTimings().get(1).getLatitude() - tempBus.getTimings().get(0).getLatitude()) <= 0.005
                        && Math.abs(refBus.getTimings().get(1).getLongitude() - tempBus.getTimings().get(0).getLongitude()) <= 0.005)) {
                    // The earlier stop's first bus matches the reference's second bus, so its
                    // third bus is one the reference does not list yet.
                    String time1 = refBus.getTimings().get(1).getTiming();
                    String time2 = tempBus.getTimings().get(0).getTiming();
                    if(time1.equals(bNot) || time2.equals(bNot)) {
                        time1 = refBus.getTimings().get(2).getTiming();
                        time2 = tempBus.getTimings().get(1).getTiming();
                    }
                    if(time1.equals(bNot) || time2.equals(bNot)) {
                        break;
                    }

                    diff1 += time1.equals("Arr") ? 0 : Integer.parseInt(time1);
                    diff1 -= time2.equals("Arr") ? 0 : Integer.parseInt(time2);

                    // Adds the offset to that third bus, giving its estimated arrival at the
                    // selected stop: with diff1 3 and a timing of "12", the result is "15".
                    time1 = addMinutes(tempBus.getTimings().get(2).getTiming(), diff1);
                    if(!time1.equals(bNot)) {
                        time2 = addToClock(strDate, time1);
                        BusArrival2 newArr = new BusArrival2(start, time1, time2);
                        ++start;
                        // Posts only while the fragment is attached; otherwise the entry is
                        // dropped but start still increases.
                        if(getActivity() != null && isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    busEntries.add(newArr);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    // Ends once row 10 is numbered. For example, after adding row 10, start
                    // becomes 11 and the loop exits.
                    if(start > 10) {
                        break;
                    }
                } else if((Math.abs(refBus.getTimings().get(2).getLatitude() - tempBus.getTimings().get(0).getLatitude()) <= 0.005
                        && Math.abs(refBus.getTimings().get(2).getLongitude() - tempBus.getTimings().get(0).getLongitude()) <= 0.005)) {
                    // The earlier stop's first bus matches the reference's third bus, so that
                    // stop's second and third buses are both new and each gets a row.
                    String time1 = refBus.getTimings().get(2).getTiming();
                    String time2 = tempBus.getTimings().get(0).getTiming();
                    if(time1.equals(bNot) || time2.equals(bNot)) {
                        break;
                    }

                    diff1 += time1.equals("Arr") ? 0 : Integer.parseInt(time1);
                    diff1 -= time2.equals("Arr") ? 0 : Integer.parseInt(time2);

                    // Estimates the second bus's arrival at the selected stop by adding the
                    // offset.
                    time1 = addMinutes(tempBus.getTimings().get(1).getTiming(), diff1);
                    if(!time1.equals(bNot)) {
                        time2 = addToClock(strDate, time1);
                        BusArrival2 newArr = new BusArrival2(start, time1, time2);
                        ++start;
                        if(getActivity() != null && isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    busEntries.add(newArr);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    // Estimates the third bus the same way, numbered right after the second.
                    time1 = addMinutes(tempBus.getTimings().get(2).getTiming(), diff1);
                    if(!time1.equals(bNot)) {
                        time2 = addToClock(strDate, time1);
                        BusArrival2 newArr = new BusArrival2(start, time1, time2);
                        ++start;
                        if(getActivity() != null && isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    busEntries.add(newArr);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }

                    if(start > 10) {
                        break;
                    }
                }
            }
            // Runs for every stop, whether skipped, matched or unmatched, so the walk always moves
            // one stop earlier.
            --stopNo;
        }
    }

    /**
     * Treats "Arr" as 0 and returns the not-applicable text unchanged. So "7" plus 3 gives "10".
     * Any other non-numeric text makes parseInt throw NumberFormatException.
     */
    private String addMinutes(String time, int mins) {
        String bNot = getString(R.string.strNotApplicable);
        int diff = 0;
        if(time.equals(bNot))
            return time;

        diff += time.equals("Arr") ? 0 : Integer.parseInt(time);
        diff += mins;

        time = String.valueOf(diff);
        return time;
    }

    /**
     * Splits the time at ":" into hour and minute, adds the minutes, and carries whole hours over,
     * wrapping at 24. For example, "23:50" plus "15" gives a minute total of 65, which becomes
     * hour 1 and minute 5. The hour then becomes 24 and wraps to 0. The hour and minute are then
     * formatted and joined with a colon.
     */
    private String addToClock(String time, String mins) {
        String bNot = getString(R.string.strNotApplicable);
        if(mins.equals(bNot))
            return mins;

        String[] tmp = time.split(":");
        int diff = 0;

        diff += mins.equals("Arr") ? 0 : Integer.parseInt(mins);
        diff += Integer.parseInt(tmp[1]);
        int h = diff/60;
        diff = diff - (h * 60);
        h += Integer.parseInt(tmp[0]);
        if(h >= 24)
            h -= 24;
        return String.format("",h) +  ":" + String.format("", diff);
    }
}
