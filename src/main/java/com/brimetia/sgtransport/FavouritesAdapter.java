/*
 * Feeds an ExpandableListView from a list of stops: each group is a stop and each child is one of
 * that stop's buses. Counts and items are read live from the list passed in, so a caller that
 * refills that same list and calls notifyDataSetChanged changes what is shown. getGroupView and
 * getChildView inflate a layout only when no recycled view is given, then overwrite every text,
 * icon and tag they use. The tags set on a group header tell other handlers which stop was tapped.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Shows stops as groups and their buses, each with its next three arrivals, as children. Serves
 * both the favourites and the list tab, which share the group header.
 */
class FavouritesAdapter extends BaseExpandableListAdapter {
    /**
     * The three arrays run in parallel: slot i of each holds the view id for the i-th arrival's
     * time, load icon and wheelchair icon, so getChildView indexes all three with the same i.
     */
    private final int[] timeIds = {R.id.idBusStopListBodyB1Time, R.id.idBusStopListBodyB2Time, R.id.idBusStopListBodyB3Time};
    private final int[] statusIds = {R.id.idBusStopListBodyB1Status, R.id.idBusStopListBodyB2Status, R.id.idBusStopListBodyB3Status};
    private final int[] wabIds = {R.id.idBusStopListBodyB1WAB, R.id.idBusStopListBodyB2WAB, R.id.idBusStopListBodyB3WAB};
    private Context context;
    private ArrayList<BusStop> stops;

    FavouritesAdapter(Context context, ArrayList<BusStop> list) {
        this.context = context;
        this.stops = list;
    }

    @Override
    public int getGroupCount() {
        return stops.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Expects each stop's bus list to be non-null, since its size is read directly.
        return stops.get(groupPosition).getBuses().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return stops.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return stops.get(groupPosition).getBuses().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions and hasStableIds is false, so an id does not follow a stop once
        // the list is refilled.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.list_group_header, parent, false);
        }
        BusStop busStop = stops.get(groupPosition);
        ((TextView) convertView.findViewById(R.id.idListHeaderDescription)).setText(busStop.getDescription());
        ((TextView) convertView.findViewById(R.id.idListHeaderRoad)).setText(busStop.getRoadName());
        ((TextView) convertView.findViewById(R.id.idListHeaderCode)).setText(busStop.getCode());
        // The indicator comes before the refresh view, which has the same tag, so FavouritesFragment
        // finds the indicator by the group index to spin it.
        ImageView indicator = (ImageView) convertView.findViewById(R.id.idListHeaderIndicator);
        indicator.setTag(groupPosition);
        indicator.setImageResource(isExpanded ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
        // Read by MainActivity.doRefresh and doLocateBusStop.
        convertView.findViewById(R.id.idListHeaderRefresh).setTag(groupPosition);
        // Unlike the two index tags above, the locate view's tag is the stop's coordinates as a
        // LatLng.
        convertView.findViewById(R.id.idListHeaderLocate).setTag(new LatLng(busStop.getLatitude(), busStop.getLongitude()));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.fragment_bus_stop_list_body, parent, false);
        }
        Bus bus = stops.get(groupPosition).getBuses().get(childPosition);
        // The arrivals are copied into a new list and the loop indexes that copy. With one
        // arrival, for example, slot 0 is filled and slots 1 and 2 get empty text and no icons.
        ArrayList<BusArrival> arrivals = new ArrayList<>(bus.getTimings());
        ((TextView) convertView.findViewById(R.id.idBusStopListBodyNumber)).setText(bus.getBusNo());
        // Slots without an arrival are emptied, as a recycled row may have shown another bus.
        for (int i = 0; i < 3; i++) {
            BusArrival arrival = i < arrivals.size() ? arrivals.get(i) : null;
            ((TextView) convertView.findViewById(timeIds[i])).setText(arrival == null ? "" : arrival.getTiming());
            ((ImageView) convertView.findViewById(statusIds[i])).setImageDrawable(arrival == null ? null
                    : AppConfig.getLoadIcon(arrival.getLoadLevel(), arrival.getBusType(), context));
            ((ImageView) convertView.findViewById(wabIds[i])).setImageDrawable(arrival == null ? null
                    : AppConfig.getBusFeatureIcon(arrival.getWab(), context));
        }
        return convertView;
    }
}
