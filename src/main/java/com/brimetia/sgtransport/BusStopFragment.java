/*
 * Shows a dialog listing the buses at one stop, each with up to three arrival estimates. Arrivals
 * are fetched on a fresh background thread at each resume, on a timer when AppConfig.autoRefresh
 * is on, and when message 8 arrives through onMessage. Results are swapped into the stop's bus
 * list on the UI thread, and the adapter is then told to redraw. Tapping a bus row asks the host,
 * by message 21, for that bus's route at this stop; long presses send message 40. onPause
 * interrupts the latest fetch and cancels the timer.
 */
package com.brimetia.sgtransport;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class BusStopFragment extends DialogFragment implements MessageListener {
    /**
     * Read from the fragment's arguments, so each instance keeps its own stop, also when it is
     * recreated.
     */
    private BusStop busStop;
    /**
     * Host activity, cast in onAttach and nulled in onDetach; it receives messages 21, 40 and 88.
     */
    private MessageListener navigator;
    /**
     * Draws the stop's bus list; refreshStops notifies it after refilling that list.
     */
    private BusStopAdapter adapter;
    /**
     * Set only from onResume to onPause, and only while auto refresh is on.
     */
    private Timer refreshTimer;
    /**
     * Latest fetch thread; each refresh replaces it, so onPause can interrupt only the newest one.
     */
    private Thread refreshThread;
    /**
     * elapsedRealtime of the last accepted tap, used by the one-second tap guard.
     */
    private long lastClickTime=0L;
    private ImageView refreshIcon;

    /**
     * The framework recreates fragments through this no-argument constructor; the stop comes back
     * from the arguments.
     */
    public BusStopFragment(){
    }
    public static BusStopFragment newInstance(BusStop busStop){
        Bundle args=new Bundle();
        args.putParcelable("BUSSTOP", busStop);
        BusStopFragment fragment=new BusStopFragment();
        fragment.setArguments(args);
        return  fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bus_stop, container);
    }

    @Override
    public void onMessage(int requestCode, Bundle bundle) {
        // Only code 8 is handled, as a refresh with the spinning icon; other codes are ignored.
        if(requestCode== 8) refreshStops(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigator =(MessageListener)getContext();
        Log.d("---> onAttach","Bus Stop");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, so the stop is set before onViewCreated uses it.
        busStop=getArguments().getParcelable("BUSSTOP");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(getDialog().getWindow()!=null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final TextView mTvMainTxt = (TextView) view.findViewById(R.id.idBusStopMainText);
        final TextView mTvSubtext = (TextView) view.findViewById(R.id.idBusStopSubText);
        mTvMainTxt.setText(busStop.getDescription());
        String busStopCode = busStop.getCode();
        mTvSubtext.setText(busStop.getRoadName() + " ( " + busStopCode + " )");
        view.setTag(busStopCode);
        refreshIcon =(ImageView)view.findViewById(R.id.idBusStopRefresh);
        refreshIcon.setVisibility(View.VISIBLE);
        View routeIcon = view.findViewById(R.id.idBusStopRoute);
        routeIcon.setVisibility(View.VISIBLE);
        routeIcon.setTag(new LatLng(busStop.getLatitude(), busStop.getLongitude()));
        ListView listView = (ListView)view.findViewById(R.id.idBusStopList);
        // The adapter reads the list busStop.getBuses() returns, and refreshStops refills the list
        // from that same call in place.
        adapter = new BusStopAdapter(getContext(), R.layout.fragment_bus_stop_list_body, busStop.getBuses());
        listView.setAdapter(adapter);
        // A long press on the dialog itself sends message 40 with POS -1 instead of a row index.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Bundle args=new Bundle();
                args.putInt("POS",-1);
                args.putParcelable("BUSSTOP", busStop);
                navigator.onMessage(40,args);
                return true;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args=new Bundle();
                // A long press on a row sends the row index as POS.
                args.putInt("POS",position);
                args.putParcelable("BUSSTOP", busStop);
                navigator.onMessage(40,args);
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps within 1000 ms of the last accepted tap are dropped, and only accepted taps
                // move lastClickTime. With the last accepted tap at 5000 ms, a tap at 5800 is
                // dropped and one at 6100 goes through.
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) return;
                lastClickTime = SystemClock.elapsedRealtime();
                Bundle args=new Bundle();
                // The adapter tags real rows with their bus number and rows past the list end with
                // "--"; only a bus-number tag opens a route.
                if (view.getTag() != null && view.getTag() != "--") {
                    args.putString("BUSNO", (String) view.getTag());
                    args.putString("CODE", busStop.getCode());
                    // A bus with no arrivals yet has no trip ends: "-1" skips the not-serving
                    // marking.
                    boolean known = !busStop.getBuses().get(position).getTimings().isEmpty();
                    // Origin and destination come from the first arrival's trip.
                    args.putString("OCODE", known ? String.valueOf(busStop.getBuses().get(position).getTimings().get(0).getOriginCode()) : "-1");
                    args.putString("DCODE", known ? String.valueOf(busStop.getBuses().get(position).getTimings().get(0).getDestCode()) : "-1");
                    // Message 21 uses the same four keys that BusRouteFragment.newInstance stores.
                    navigator.onMessage(21,args);
                }
            }
        });
    }

    private void refreshStops(final boolean showAnimation) {
        // The fetch runs off the UI thread. The list swap and the notify go back to the UI thread
        // so the adapter never sees a half-changed list. The activity is taken now, as the
        // fragment may be detached before the fetch ends.
        final Activity activity=getActivity();
        refreshThread=new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs a 500 ms full turn of the refresh icon around its centre, started on the UI
                // thread.
                if(showAnimation) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RotateAnimation anim;
                        anim = new RotateAnimation(0.0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        anim.setDuration(500);
                        refreshIcon.startAnimation(anim);
                    }
                });

                // A new fetcher is built on each refresh, with a key read from ApiKeyStore.
                BusDataUpdater arrivalFetcher = new BusDataUpdater(activity,new ApiKeyStore(activity).getKey("K"));
                // Runs on this background thread and returns the updated bus list.
                final ArrayList<Bus> list = arrivalFetcher.getBusArrivals(busStop.getCode(),busStop.getBuses());
                // A null or empty result leaves the current list and timings on screen.
                if (list!=null && list.size()>0) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears and refills the list in place, so the adapter, which reads the
                        // same list, draws the new data after the notify.
                        busStop.getBuses().clear();
                        busStop.getBuses().addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        refreshThread.start();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
        Log.d("---> onDetach","Bus Stop");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once without animation. With auto refresh on, it then refreshes every
        // AppConfig.refreshInterval milliseconds, after a first wait of the same length, and each
        // timer run starts its own fetch thread.
        refreshStops(false);
        if (AppConfig.autoRefresh) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    refreshStops(true);
                }
            }, AppConfig.refreshInterval, AppConfig.refreshInterval);
        }
        Window window =getDialog().getWindow();
        // Set on each resume, for full width and content height.
        if(window!=null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Message 88 is sent to the host on each resume.
        navigator.onMessage(88,null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // interrupt only ends the fetch if the fetch reacts to interruption.
        if(refreshThread!=null&&refreshThread.isAlive()) refreshThread.interrupt();
        if(refreshTimer!=null){
            // A cancelled Timer cannot be scheduled again, so it is dropped and the next onResume
            // makes a new one.
            refreshTimer.cancel();
            refreshTimer=null;
        }
    }

    /**
     * As in the route adapter, the base class gets no items; rows come from the bus list passed
     * in.
     */
    class BusStopAdapter extends ArrayAdapter {
        private Context context;
        private int layoutRes;
        private ArrayList<Bus> buses;

        BusStopAdapter(Context context, int layoutResource, ArrayList<Bus> list) {
            super(context, layoutResource);
            this.context = context;
            this.layoutRes = layoutResource;
            this.buses = list;
        }


        @Override
        public int getCount() {
            return this.buses.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(layoutRes, null);
            }
            // A position past the list end is tagged "--" and its views are left as they were.
            if (buses.size() > position) {
                Bus mBus = buses.get(position);
                String busNo = mBus.getBusNo();
                // Copies the timings so that this pass reads a fixed list.
                ArrayList<BusArrival> mArrivals = new ArrayList<>(mBus.getTimings());
                // The row tap reads this bus-number tag to open the route.
                convertView.setTag(busNo);

                TextView idBusn = (TextView) convertView.findViewById(R.id.idBusStopListBodyNumber);
                TextView idEst1 = (TextView) convertView.findViewById(R.id.idBusStopListBodyB1Time);
                ImageView idEl1 = (ImageView) convertView.findViewById(R.id.idBusStopListBodyB1Status);
                ImageView idWab1 = (ImageView) convertView.findViewById(R.id.idBusStopListBodyB1WAB);

                TextView idEst2 = (TextView) convertView.findViewById(R.id.idBusStopListBodyB2Time);
                ImageView idEl2 = (ImageView) convertView.findViewById(R.id.idBusStopListBodyB2Status);
                ImageView idWab2 = (ImageView) convertView.findViewById(R.id.idBusStopListBodyB2WAB);

                TextView idEst3 = (TextView) convertView.findViewById(R.id.idBusStopListBodyB3Time);
                ImageView idEl3 = (ImageView) convertView.findViewById(R.id.idBusStopListBodyB3Status);
                ImageView idWab3 = (ImageView) convertView.findViewById(R.id.idBusStopListBodyB3WAB);

                idBusn.setText(busNo);
                Log.d("---> BusNumber", busNo);
                int size = mArrivals.size();
                // Up to three arrivals are shown. Slots without an arrival are emptied, as a
                // recycled view may still show another bus's.
                if (size > 0) {
                    idEst1.setText(mArrivals.get(0).getTiming());
                    // AppConfig picks the load icon from the bus type and load level, and the
                    // feature icon from the wab value.
                    idEl1.setImageDrawable(AppConfig.getLoadIcon(mArrivals.get(0).getBusType(), mArrivals.get(0).getLoadLevel(), context));
                    idWab1.setImageDrawable(AppConfig.getBusFeatureIcon(mArrivals.get(0).getWab(), context));
                } else {
                    idEst1.setText("");
                    idEl1.setImageDrawable(null);
                    idWab1.setImageDrawable(null);
                }
                if (size > 1) {
                    idEst2.setText(mArrivals.get(1).getTiming());
                    idEl2.setImageDrawable(AppConfig.getLoadIcon(mArrivals.get(1).getBusType(), mArrivals.get(1).getLoadLevel(), context));
                    idWab2.setImageDrawable(AppConfig.getBusFeatureIcon(mArrivals.get(1).getWab(), context));
                } else {
                    idEst2.setText("");
                    idEl2.setImageDrawable(null);
                    idWab2.setImageDrawable(null);
                }
                if (size > 2) {
                    idEst3.setText(mArrivals.get(2).getTiming());
                    idEl3.setImageDrawable(AppConfig.getLoadIcon(mArrivals.get(2).getBusType(), mArrivals.get(2).getLoadLevel(), context));
                    idWab3.setImageDrawable(AppConfig.getBusFeatureIcon(mArrivals.get(2).getWab(), context));
                } else {
                    idEst3.setText("");
                    idEl3.setImageDrawable(null);
                    idWab3.setImageDrawable(null);
                }
            } else {
                convertView.setTag("--");
            }
            return convertView;
        }
    }
}
