/*
 * Shows one bus service's route in a dialog: one tab per direction, or a single tab for a loop
 * service, and each page holds a stop list and a timetable. The arguments name the service and can
 * also name a stop plus a trip's origin and destination codes. With a stop, the route opens at
 * that stop's direction and position, and stops outside the trip are noted as not serving.
 * onViewCreated builds the lists and times, then binds them from one-shot layout listeners, once
 * the pager's pages can be found as its children. Stop taps, long presses and each resume reach
 * the host activity as numbered messages.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brimetia.librarycomponent.LayoutPagerAdapter;

import java.util.ArrayList;

public class BusRouteFragment extends DialogFragment {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Host activity, set in onAttach and nulled in onDetach; it receives the message codes 31, 40
     * and 88 sent from here.
     */
    private MessageListener navigator;
    /**
     * Read from the fragment's arguments, so each instance keeps its own, also when it is
     * recreated.
     */
    private String busNo,stopCode,originCode,destCode;
    /**
     * Tab index and stop index to open at. Both are 0 when no stop code was given; otherwise they
     * come from the route lookup. onViewCreated sets them, and the layout listener and
     * bindStopLists read them afterwards.
     */
    private int selectedDirection,selectedPosition;

    /**
     * Left empty for the framework, which needs a public no-argument constructor to recreate the
     * fragment; all state comes from the arguments instead.
     */
    public BusRouteFragment() {
    }
    /**
     * Pass "-1" as originCode or destCode to skip the not-serving marking; any other value must
     * parse as an int.
     */
    public static BusRouteFragment newInstance(String stopCode, String originCode, String destCode,String busNo){
        // These four keys are the ones onAttach reads back; a key that was never put reads back as
        // null.
        Bundle args=new Bundle();
        args.putString("BUSNO",busNo);
        args.putString("CODE",stopCode);
        args.putString("OCODE",originCode);
        args.putString("DCODE",destCode);
        BusRouteFragment fragment=new BusRouteFragment();
        fragment.setArguments(args);
        return  fragment;
    }

    public static BusRouteFragment newInstanceForBus(String busNo){
        // A null stop code makes onViewCreated open at the first stop of the first direction and
        // skip the not-serving marking, so the null origin and destination are never read.
        return  newInstance(null,null,null,busNo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bus_route, container);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement MessageListener, otherwise this cast throws
        // ClassCastException on attach.
        navigator =(MessageListener)getContext();
        // Instances built without newInstance have no arguments, and these reads would throw.
        busNo=getArguments().getString("BUSNO");
        stopCode=getArguments().getString("CODE");
        originCode=getArguments().getString("OCODE");
        destCode=getArguments().getString("DCODE");
        Log.d("---> onAttach","Bus Route");
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes the dialog's title bar so only the inflated layout shows.
        if(getDialog().getWindow()!=null) getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Log.d("---> BRoute","OnViewCreated");
        // The loop flag picks the tab count, and the bus number, operator and timetables feed the
        // header.
        final BusRouteInfo info=AppConfig.getServiceInfo(getContext(),busNo);
        boolean loop=info.isLoopService();

        tabLayout=(TabLayout)view.findViewById(R.id.idBusRouteTabLayout);
        if(loop)  tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strLoopService)));
        else {
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strDir1)));
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.strDir2)));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager=(ViewPager)view.findViewById(R.id.idBusRouteViewPager);
        // The page count is taken from the tab count, so pages and tabs pair up one to one: one
        // page for a loop service, two otherwise.
        LayoutPagerAdapter adapter= new LayoutPagerAdapter(getChildFragmentManager(),R.layout.tab_bus_route,tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        ArrayList<BusRouteEntry>[] mArrayLists;
        // Always two slots; for a loop service slot 1 stays whatever getRouteStops or getRoutes
        // returned.
        final ArrayList<BusRouteEntry>[] tArrayLists=new ArrayList[2];
        ArrayList<String>[] mTimeLists;
        // Both slots start empty; a slot not filled below stays an empty list, as slot 1 does for
        // a loop service.
        mTimeLists=new ArrayList[2];
        mTimeLists[0]=new ArrayList<>();
        mTimeLists[1]=new ArrayList<>();
        // No stop was given, so the route opens at the first stop of direction 0.
        if(stopCode==null){
            mArrayLists=AppConfig.getRouteStops(getContext(),busNo);
            selectedDirection=0;
            selectedPosition=0;
            // The selected stop's six first and last bus times, all shown in the route header.
            mTimeLists[selectedDirection]=mArrayLists[selectedDirection].get(selectedPosition).getTimes();
            // The second direction also shows its first stop's times, since the position is 0
            // here.
            if(!loop) mTimeLists[1]=mArrayLists[1].get(selectedPosition).getTimes();
        } else {
            // With a stop code, the lookup returns the route lists together with the direction and
            // index where that stop sits.
            final BusRouteLoadResult mResults= AppConfig.getRouteSelection(getContext(),stopCode,busNo);
            mArrayLists=mResults.getRoutes();
            selectedDirection=mResults.getDirection();
            selectedPosition=mResults.getPosition();
            mTimeLists[selectedDirection]=mArrayLists[selectedDirection].get(selectedPosition).getTimes();
            if(!loop) {
                // The other direction shows its first stop's times. For direction 1 at position 7,
                // slot 1 gets stop 7's times and slot 0 gets the times of stop 0 in direction 0.
                if(selectedDirection==0) mTimeLists[1] = mArrayLists[1].get(0).getTimes();
                else mTimeLists[0]=mArrayLists[0].get(0).getTimes();
            }
            // Entries before originCode are marked not serving. The matching entry and those up to
            // and including destCode are left as they are, and everything after is marked too. For
            // stops 10,11,12,13,14 with from=11 and to=13, only 10 and 14 get the note.
            if(!originCode.equals("-1")&&!destCode.equals("-1")){
                int j;
                for(j=0;j<mArrayLists[selectedDirection].size();j++){
                    // Codes are compared as numbers, so "01012" and "1012" match; a code that does
                    // not parse as an int throws NumberFormatException.
                    if(!isDifferentNumber(mArrayLists[selectedDirection].get(j).getBusStopCode(),originCode)){
                        // break skips the loop's own increment, so this increment moves past the
                        // origin entry, which keeps no note.
                        j++;
                        break;
                    } else mArrayLists[selectedDirection].get(j).setNote(getString(R.string.strNotServing));
                }
                // If originCode is never found, j equals size here and nothing further is marked.
                for(j=j;j<mArrayLists[selectedDirection].size();j++){
                    // The destination is found the same way, and the increment past it leaves it
                    // unmarked. If it is never found, j ends at size and the last loop marks
                    // nothing.
                    if(!isDifferentNumber(mArrayLists[selectedDirection].get(j).getBusStopCode(),destCode)){
                        j++;
                        break;
                    }
                }
                // Marks every entry after the destination.
                for(j=j;j<mArrayLists[selectedDirection].size();j++)
                    mArrayLists[selectedDirection].get(j).setNote(getString(R.string.strNotServing));
            }
        }
        // Only the list references are copied into the final arrays the listeners capture, so the
        // notes set above are what the stop lists show.
        for(int i=0;i<tArrayLists.length;i++) tArrayLists[i]=mArrayLists[i];
        final ArrayList<String>[] lArrayLists=new ArrayList[2];
        for(int i=0;i<lArrayLists.length;i++) lArrayLists[i]=mTimeLists[i];
        // Swipes select the matching tab; the tab-selected listener below does the reverse, which
        // keeps tabs and pages in step.
        TabLayout.TabLayoutOnPageChangeListener vTPListener = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(vTPListener);
        // Binds the stop lists once, on the tab layout's first layout pass, then removes itself so
        // later layouts do not bind them again.
        tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d("---> BRoute","mTabLayout layout change");
                bindStopLists(tArrayLists);
                // Moves to the selected stop's direction; the page change listener then selects
                // the matching tab.
                viewPager.setCurrentItem(selectedDirection);
                tabLayout.removeOnLayoutChangeListener(this);
            }
        });
        // The header is bound once, on the root view's first layout, with the same one-shot
        // pattern.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.d("---> BRoute","view layout change");
                bindRouteHeader(info,lArrayLists,v);
                v.removeOnLayoutChangeListener(this);
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Parses both strings with Integer.valueOf and compares the int values, returning true when
     * they differ. For "00123" and "123" it returns false.
     */
    private boolean isDifferentNumber(String string1,String string2){
        return Integer.valueOf(string1).intValue()!=Integer.valueOf(string2).intValue();
    }

    /**
     * Fills in the bus number, operator and two start times, then each page's direction label, six
     * first and last times and four frequencies. The info timetables are read at indexes 0 to 6
     * per direction and each lArrayLists entry at 0 to 5, so shorter lists throw
     * IndexOutOfBoundsException.
     */
    private void bindRouteHeader(BusRouteInfo info, ArrayList<String>[] lArrayLists, View v) {
        ((TextView)v.findViewById(R.id.idBusRouteBusNo)).setText(info.getBusNo());
        ((TextView)v.findViewById(R.id.idBusRouteBusOp)).setText(info.getOperator());
        ArrayList<String>[] mTimeLists=info.getTimetables();
        ((TextView)v.findViewById(R.id.idBusRouteStart1)).setText(mTimeLists[0].get(0));
        ((TextView)v.findViewById(R.id.idBusRouteStart2)).setText(mTimeLists[0].get(1));

        ViewGroup vp=(ViewGroup)v.findViewById(R.id.idBusRouteViewPager);
        for(int i=0;i<vp.getChildCount();i++){
            View currentView=vp.getChildAt(i);
            // Every page view must carry its page index as an Integer tag, or this cast fails.
            int position=(Integer)currentView.getTag();
            ((TextView)currentView.findViewById(R.id.idBusRouteDir)).setText(mTimeLists[position].get(2));
            ((TextView)currentView.findViewById(R.id.idBusRouteWDFirst)).setText(lArrayLists[position].get(0));
            ((TextView)currentView.findViewById(R.id.idBusRouteWDLast)).setText(lArrayLists[position].get(1));
            ((TextView)currentView.findViewById(R.id.idBusRouteSatFirst)).setText(lArrayLists[position].get(2));
            ((TextView)currentView.findViewById(R.id.idBusRouteSatLast)).setText(lArrayLists[position].get(3));
            ((TextView)currentView.findViewById(R.id.idBusRouteSunFirst)).setText(lArrayLists[position].get(4));
            ((TextView)currentView.findViewById(R.id.idBusRouteSunLast)).setText(lArrayLists[position].get(5));
            ((TextView)currentView.findViewById(R.id.idBusRouteFreq1)).setText(mTimeLists[position].get(3));
            ((TextView)currentView.findViewById(R.id.idBusRouteFreq2)).setText(mTimeLists[position].get(4));
            ((TextView)currentView.findViewById(R.id.idBusRouteFreq3)).setText(mTimeLists[position].get(5));
            ((TextView)currentView.findViewById(R.id.idBusRouteFreq4)).setText(mTimeLists[position].get(6));
        }
    }

    /**
     * Gives each page's list an adapter over that direction's entries, positions the selected
     * direction at the chosen stop, and wires up taps and long presses.
     */
    private void bindStopLists(ArrayList<BusRouteEntry>[] mArrayLists) {
        for(int i=0;i<viewPager.getChildCount();i++){
            View currentView=viewPager.getChildAt(i);
            int position=(Integer) currentView.getTag();
            currentView=viewPager.getChildAt(position);
            ListView mListView=(ListView)currentView.findViewById(R.id.idBusRouteList);
            mListView.setAdapter(new BusRouteAdapter(getContext(), R.layout.fragment_bus_route_list_body,mArrayLists[position],new int[]{R.id.idBusRouteStopNo,R.id.idBusRouteKM,R.id.idBusRouteStopCode,R.id.idBusRouteDescription}));
            // Only the page at child index selectedDirection is jumped and scrolled to the
            // selected stop.
            if(selectedDirection==i) {
                mListView.setSelection(selectedPosition);
                mListView.smoothScrollToPosition(selectedPosition);
            }
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ViewGroup v=(ViewGroup)view;
                    // Rows are read by child index: 0 is taken as the stop number, 2 as the stop
                    // code and 3 as the description, so the row layout must keep that order. A "-"
                    // stop number makes the tap do nothing; a "-" description shows a toast
                    // instead.
                    if(!((TextView)v.getChildAt(0)).getText().equals("-")){
                        if(((TextView)v.getChildAt(3)).getText().equals("-"))Toast.makeText(getContext(),R.string.strNoBusStop,Toast.LENGTH_LONG).show();
                        else {
                            Bundle args=new Bundle();
                            args.putString("BUSSTOPCODE",(String)((TextView)v.getChildAt(2)).getText());
                            // Message 31 carries the tapped stop's code under "BUSSTOPCODE".
                            navigator.onMessage(31,args);
                        }
                    }
                }
            });

            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ViewGroup v=(ViewGroup)view;
                    if(!((TextView)v.getChildAt(0)).getText().equals("-")){
                        if(((TextView)v.getChildAt(3)).getText().equals("-"))Toast.makeText(getContext(),R.string.strNoBusStop,Toast.LENGTH_LONG).show();
                        else {
                            Bundle args=new Bundle();
                            // Looks the stop up again by its code to get its full data, including
                            // the buses that serve it.
                            BusStop mBusStop= AppConfig.getStopByCode(getContext(),(String)((TextView)v.getChildAt(2)).getText());
                            args.putParcelable("BUSSTOP", mBusStop);
                            ArrayList<Bus> mList=mBusStop.getBuses();
                            // POS is the index of this service in the stop's bus list, matched
                            // ignoring case; if no bus matches, POS is left out.
                            for(int i=0;i<mList.size();i++){
                                if(mList.get(i).getBusNo().equalsIgnoreCase(busNo)) {
                                    args.putInt("POS", i);
                                    break;
                                }
                            }
                            navigator.onMessage(40,args);
                        }
                    }
                    // Returning true consumes the long press, so the plain tap handler does not
                    // also run.
                    return true;
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        navigator = null;
        Log.d("---> onDetach","Bus Route");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("---> BRoute","onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window =getDialog().getWindow();
        // Set on each resume, so the dialog spans the screen width and fits its content's height.
        if(window!=null) window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Message 88 goes to the host on every resume, with no bundle.
        navigator.onMessage(88,null);
    }

    /**
     * The base ArrayAdapter is given no items; getCount and getView use the route list directly,
     * so the notes set on its entries are what the rows show.
     */
    private class BusRouteAdapter extends ArrayAdapter{
        private Context context;
        private int[] viewIds;
        private int layoutRes;
        private ArrayList<BusRouteEntry> items;

        BusRouteAdapter(Context context, int layoutRes, ArrayList<BusRouteEntry> list,int[] viewIds) {
            super(context,layoutRes);
            this.context=context;
            this.layoutRes=layoutRes;
            this.viewIds=viewIds;
            this.items=list;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                LayoutInflater layoutInflater;
                layoutInflater=(LayoutInflater)context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // A row is inflated only when no recycled view is offered; recycled rows have all
                // four texts overwritten.
                convertView=layoutInflater.inflate(layoutRes,null);
            }
            TextView stopNo,km,stopCode,description;
            stopNo=(TextView)convertView.findViewById(viewIds[0]);
            km=(TextView)convertView.findViewById(viewIds[1]);
            stopCode=(TextView)convertView.findViewById(viewIds[2]);
            description=(TextView)convertView.findViewById(viewIds[3]);

            stopNo.setText(items.get(position).getStopNo());
            km.setText(items.get(position).getKm());
            stopCode.setText(items.get(position).getBusStopCode());
            description.setText(items.get(position).getDescription());

            return convertView;
        }
    }
}
