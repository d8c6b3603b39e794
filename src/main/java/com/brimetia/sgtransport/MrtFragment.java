/*
 * Builds an MRT route planner screen: it loads stations and directed edges from a SQLite database
 * into a graph, runs a Dijkstra-style search between the stations picked in two spinners, and
 * draws the route as rows of station markers and expandable track segments. It can also turn a
 * service-status JSON string into rows of affected segments and messages, and show a scaled
 * system-map image. Control enters through onMessage, which loads the graph and installs listeners
 * once; spinner, checkbox and button listeners then call updateRoute, which runs RouteFinder and
 * passes the result to showRoute. The spinner positions in sourceIndex and destinationIndex index
 * both stationNames and the sorted front part of stations, so the two lists must be rebuilt
 * together. The row builders need the pixel sizes set in onCreateView and a view holding the
 * reference widgets idMRTTextRef and idMRTLinearLayoutRef.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment both sends messages to its host through host.onMessage and receives messages from
 * it through its own onMessage.
 */
public class MrtFragment extends android.support.v4.app.Fragment implements MessageListener {
    /**
     * The attaching context cast to MessageListener; set in onAttach and cleared in onDetach, and
     * used by every click listener that forwards an event.
     */
    private MessageListener host;
    /**
     * Rebuilt by loadGraph on every message other than 44 and 73 and on each checkbox click; set
     * to null by message 44.
     */
    private MrtFragment.Graph graph;

    /**
     * Regular stations sorted by name, followed by the interchange entries in database order; only
     * the sorted front part lines up with stationNames.
     */
    private ArrayList<Station> stations;
    /**
     * Names of the regular stations only, in the same sorted order as the front of stations, so a
     * spinner position picks the matching Station.
     */
    private ArrayList<String> stationNames;
    private Spinner sourceSpinner, destinationSpinner;
    private CheckBox fewerChangesCheckBox;
    private Button showMapButton, statusButton;

    /**
     * Current spinner positions, both 0 until a selection arrives; a route is computed only while
     * the two differ.
     */
    private int sourceIndex, destinationIndex;

    /**
     * States of the showRoute loop: BOARD draws the first station, RIDE collects stops of one
     * line, CHANGE closes a segment at a transfer.
     */
    private final int STATE_BOARD = 1;
    private final int STATE_RIDE = 2;
    private final int STATE_CHANGE = 3;
    /**
     * Added to travel time to weigh interchange edges when the fewer-changes box is checked; a
     * 4-minute transfer then costs 104, so the search takes a transfer only when it saves more
     * than about 100 weight units.
     */
    private final int INTERCHANGE_PENALTY = 100;
    private final float BASE_SCALE =  10;
    /**
     * Added to the running total for each change of line in showRoute; it affects only the
     * displayed total, not the search.
     */
    private final int INTERCHANGE_MINUTES = 5;
    /**
     * Last scale factor applied to the map image, recomputed on each show-map click.
     */
    private float mapScale = 1;

    /**
     * Separate timestamps give the markers and the labels their own one-second click debounce, so
     * a marker click does not suppress a label click.
     */
    private long lastMarkerClickTime = 0;
    private long lastLabelClickTime = 0;

    /**
     * Looked up on the first show-map click; stays null until then.
     */
    private ImageView mapImageView;

    /**
     * A graph node; identity in HashSet and HashMap keys rests on id alone, so two entries with
     * the same id count as one station during the search.
     */
    private class Station {
        private final String id;
        private final String name;
        private final boolean interchange;

        private final double latitude;
        private final double longitude;

        /**
         * Latitude and longitude arrive already offset by loadStations; the interchange flag marks
         * entries read from the interchange table.
         */
        Station(String id, String name, boolean interchange, double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
            this.interchange = interchange;
        }

        private double getLatitude() { return this.latitude; }
        private double getLongitude() { return this.longitude; }
        private boolean isInterchange() { return this.interchange; }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Station other = (Station) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            }
            else
            if (!id.equals(other.id))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // The hash comes from the id alone, matching equals: 31 * 1 + id.hashCode(), or 31
            // when id is null.
            final int prime = 31;
            int result = 1;
            result = (prime * result) + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Returns the name, which is what Edge.toString prints for each end.
            return name;
        }
    }

    /**
     * Reads the regular table, then the interchange table, into one list and also indexes every
     * entry by id in stationMap; a later row with the same id replaces the earlier entry in the
     * map but both stay in the list. Also rebuilds stationNames as a side effect.
     */
    private ArrayList<Station> loadStations(SQLiteDatabase db, ConcurrentHashMap<String, MrtFragment.Station> stationMap) {

        ArrayList<MrtFragment.Station> stations = new ArrayList<MrtFragment.Station>();

        MrtFragment.Station station = null;
        String id = "", name = "";
        double lat = 0, lng = 0;

        Cursor cursor;
        int i;

        // Every row and column with no filter or ordering, so the order comes from the database
        // until the sort below.
        cursor = db.query("MRTVERTEX", new String[] {"_id", "ID", "NAME", "LAT", "LNG"},
                null, null, null, null, null);

        // The do-while body reads the current row before checking, so an empty result must be
        // filtered out first; an empty table just adds nothing.
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
                id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                // Small offset derived from the first character of the id and the name
                lat = cursor.getDouble(cursor.getColumnIndexOrThrow("LAT"));
                // The offset is the character code divided by 1000: an id starting with 'N' (code
                // 78) adds 0.078 to the latitude, and a name starting with 'A' (code 65) adds
                // 0.065 to the longitude. An empty id or name makes charAt(0) throw.
                lat = lat + ((double) id.charAt(0))/1000;
                lng = cursor.getDouble(cursor.getColumnIndexOrThrow("LNG"));
                lng = lng + ((double) name.charAt(0))/1000;

                station = new Station(id, name, false, lat, lng);

                stations.add(station);
                stationMap.put(id, station);

                cursor.moveToNext();
            }
            while (cursor.isAfterLast() == false);
        }

        // Case-insensitive sort by name. It runs before the interchange rows are appended, so
        // those stay unsorted at the end and never reach the spinners.
        Collections.sort(stations, new Comparator<MrtFragment.Station>() {
                    public int compareByName(MrtFragment.Station o1, MrtFragment.Station o2) {
                        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                    }
                    @Override
                    public int compare(MrtFragment.Station o1, MrtFragment.Station o2) {
                        return compareByName(o1, o2);
                    }
                }
        );

        // Names are taken right after the sort, so position k in stationNames is the name of
        // stations.get(k).
        this.stationNames = new ArrayList<String>();
        for (i = 0; i < stations.size(); i++) {
            name = stations.get(i).getName();
            this.stationNames.add(name);
        }

        // Closes the first cursor before the variable is reused for the second query.
        if (cursor != null) {
            cursor.close();
        }

        // Interchange entries get interchange = true; they are placed in stationMap so edges can
        // refer to their ids, but they are not offered in the spinners.
        cursor = db.query("MRTVERTEXIC", new String[] {"_id", "ID", "NAME", "LAT", "LNG"},
                null, null, null, null, null);

        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"));
                id = cursor.getString(cursor.getColumnIndexOrThrow("ID"));
                lat = cursor.getDouble(cursor.getColumnIndexOrThrow("LAT"));
                lat = lat + ((double) id.charAt(0))/1000;
                lng = cursor.getDouble(cursor.getColumnIndexOrThrow("LNG"));
                lng = lng + ((double) name.charAt(0))/1000;

                station = new Station(id,
                        name,
                        true,
                        lat, lng);

                stations.add(station);
                stationMap.put(id, station);

                cursor.moveToNext();
            }
            while (cursor.isAfterLast() == false);
        }


        if (cursor != null) {
            cursor.close();
        }

        return stations;
    }

    /**
     * Adds a station row and then a centred line of text under it; showRoute uses it for the
     * destination with the trip totals as the note.
     */
    private void addStationRowWithNote(LinearLayout layoutMain, String format, int colorRes, LatLng latLng, String note) {
        addStationRow(layoutMain, format, colorRes, latLng);

        TextView textRef, text2;

        LinearLayout.LayoutParams layoutParams;

        // The hidden reference TextView from the layout supplies the layout parameters, so
        // generated text matches the sizing set in XML.
        textRef = (TextView) this.getView().findViewById(R.id.idMRTTextRef);
        text2 = new TextView(getContext());
        layoutParams = new LinearLayout.LayoutParams(textRef.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER;
        // Rounds the pixel dimension after adding 0.5, which pushes it up by one in most cases:
        // 8.0 px becomes round(8.5) = 9, and 7.6 px becomes round(8.1) = 8.
        int pad = Math.round(getResources().getDimension(R.dimen.app2xPadding) + 0.5f);
        layoutParams.setMarginStart(pad);
        layoutParams.setMarginEnd(pad);
        text2.setLayoutParams(layoutParams);
        text2.setText(note);
        layoutMain.addView(text2);
    }

    private float stationRadius, trackRadius, trackThickness;
    private int markerWidth, markerHeight, trackWidth, trackHeight;

    /**
     * Builds one horizontal row: a round marker in the line colour followed by a bold station
     * label. Both are tagged with the station position; a marker click sends message 70 and a
     * label click sends message 72 to the host, each with the position under "LATLNG".
     */
    private void addStationRow(LinearLayout layoutMain, String format, int colorRes, final LatLng latLng) {
        CircleView station;
        TextView stationLabel, textRef;
        LinearLayout layoutHave, layoutHaveRef;

        LinearLayout.LayoutParams layoutParams;

        // The marker colour is resolved from the colour resource id given by the caller, and its
        // radius comes from onCreateView.
        station = new CircleView(getActivity(), android.support.v4.content.ContextCompat.getColor(getContext(), colorRes), this.stationRadius);
        layoutParams = new LinearLayout.LayoutParams(this.markerWidth, this.markerHeight);
        layoutParams.gravity = Gravity.CENTER;
        station.setLayoutParams(layoutParams);
        station.setClickable(true);
        // The listener reads the position back from the view tag, so the same listener code serves
        // every row.
        station.setTag(latLng);
        station.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores a click that comes within 1000 ms of the last accepted marker click;
                // elapsedRealtime is monotonic, so changes to the wall clock do not affect the
                // debounce.
                if ((SystemClock.elapsedRealtime() - lastMarkerClickTime) < 1000) return;
                lastMarkerClickTime = SystemClock.elapsedRealtime();
                Bundle bundle = new Bundle();
                bundle.putParcelable("LATLNG", (LatLng) v.getTag());
                host.onMessage(70,  bundle);
            }
        });

        textRef = (TextView) this.getView().findViewById(R.id.idMRTTextRef);

        stationLabel = new TextView(getContext());
        layoutParams = new LinearLayout.LayoutParams(textRef.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER;
        int pad = Math.round(getResources().getDimension(R.dimen.app2xPadding) + 0.5f);
        layoutParams.setMarginStart(pad);
        layoutParams.setMarginEnd(pad);
        stationLabel.setLayoutParams(layoutParams);
        stationLabel.setTypeface(null, Typeface.BOLD);
        stationLabel.setText(format);
        stationLabel.setTag(latLng);
        stationLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same one-second debounce as the marker, tracked separately through
                // lastLabelClickTime.
                if ((SystemClock.elapsedRealtime() - lastLabelClickTime) < 1000) return;
                lastLabelClickTime = SystemClock.elapsedRealtime();
                Bundle bundle = new Bundle();
                bundle.putParcelable("LATLNG", (LatLng) v.getTag());
                host.onMessage(72,  bundle);
            }
        });

        // The row container copies the reference layout's parameters so generated rows size like
        // the one in XML.
        layoutHave = new LinearLayout(getContext());
        layoutHaveRef = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayoutRef);
        layoutParams = new LinearLayout.LayoutParams(layoutHaveRef.getLayoutParams());
        layoutParams.setMarginStart(layoutHaveRef.getPaddingStart());
        layoutParams.setMarginEnd(layoutHaveRef.getPaddingEnd());
        // These dimension margins match the ones set in addExpandableRow, so markers and track
        // segments line up in one column.
        layoutParams.setMarginStart(Math.round(getResources().getDimension(R.dimen.mrtDisplayMarginStart) + 0.5f));
        layoutParams.setMarginEnd(Math.round(getResources().getDimension(R.dimen.mrtDisplayMarginEnd) + 0.5f));
        layoutHave.setLayoutParams(layoutParams);

        layoutHave.addView(station);
        layoutHave.addView(stationLabel);

        layoutMain.addView(layoutHave);
    }

    /**
     * Adds one route segment: a short coloured track beside a summary text, and a hidden note
     * listing the stops. Clicking switches between summary and note. When the note is taller than
     * the track, a second, taller track is swapped in with the note so the coloured bar covers the
     * whole list.
     */
    private void addExpandableRow(LinearLayout layoutMain, String format, int colorRes, final String note) {
        boolean expanded;

        TextView textRef, text1, textNext;

        LinearLayout.LayoutParams layoutParams, layoutParamsExpanded;

        LinearLayout layoutHave, layoutHaveRef;

        textRef = (TextView) this.getView().findViewById(R.id.idMRTTextRef);
        text1 = new TextView(getContext());
        textNext = new TextView(getContext());
        // Declared final because the click listeners below capture it.
        final RoundedRectView track = new RoundedRectView(getContext(),
                android.support.v4.content.ContextCompat.getColor(getContext(), colorRes),
                this.trackRadius,
                this.trackThickness);

        layoutParams = new LinearLayout.LayoutParams(this.trackWidth, this.trackHeight);
        layoutParams.gravity = Gravity.CENTER;
        track.setLayoutParams(layoutParams);

        layoutParams = new LinearLayout.LayoutParams(textRef.getLayoutParams());
        layoutParams.gravity = Gravity.CENTER;
        int pad = Math.round(getResources().getDimension(R.dimen.app2xPadding) + 0.5f);
        layoutParams.setMarginStart(pad);
        layoutParams.setMarginEnd(pad);
        text1.setLayoutParams(layoutParams);
        text1.setText(format);

        layoutParams = new LinearLayout.LayoutParams(textRef.getLayoutParams());
        pad = Math.round(getResources().getDimension(R.dimen.app2xPadding) + 0.5f);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        layoutParams.setMarginStart(pad);
        layoutParams.setMarginEnd(pad);
        textNext.setLayoutParams(layoutParams);
        textNext.setText(note);
        // The note starts hidden; measure(0, 0) passes UNSPECIFIED specs, so the text lays out at
        // its natural width and breaks lines only at newline characters, giving the height of the
        // full stop list before it is attached.
        textNext.setVisibility(View.GONE);
        textNext.measure(0, 0);
        int measuredHeight = textNext.getMeasuredHeight();

        // A taller track is shown next to the note when the note is higher than the normal track
        expanded = measuredHeight > this.trackHeight;
        // Stays null when no taller track is needed; the listeners that use it are installed only
        // in the expanded branch.
        final RoundedRectView expandedTrack;

        if (expanded) {
            // The expanded track is as tall as the note; for example a 120 px note next to a 12 px
            // track gives a 120 px bar drawn 119.5 px thick.
            expandedTrack = new RoundedRectView(getContext(),
                    android.support.v4.content.ContextCompat.getColor(getContext(), colorRes),
                    this.trackRadius,
                    measuredHeight - 0.5f);
            layoutParamsExpanded = new LinearLayout.LayoutParams(this.trackWidth, measuredHeight);
            layoutParamsExpanded.gravity = Gravity.CENTER;
            expandedTrack.setLayoutParams(layoutParamsExpanded);
        }
        else {
            expandedTrack = null;
        }

        // In the expanded case the summary text and short track open the note and tall track
        // together, and the note and tall track restore the summary and short track, so only one
        // track and one text are visible at a time.
        if (expanded) {
            // Hidden at first so the row opens in its collapsed form.
            expandedTrack.setVisibility(View.GONE);
            text1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text1.setVisibility(View.GONE);
                    textNext.setVisibility(View.VISIBLE);
                    track.setVisibility(View.GONE);
                    expandedTrack.setVisibility(View.VISIBLE);
                }
            });
            textNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text1.setVisibility(View.VISIBLE);
                    textNext.setVisibility(View.GONE);
                    track.setVisibility(View.VISIBLE);
                    expandedTrack.setVisibility(View.GONE);
                }
            });
            track.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text1.setVisibility(View.GONE);
                    textNext.setVisibility(View.VISIBLE);
                    track.setVisibility(View.GONE);
                    expandedTrack.setVisibility(View.VISIBLE);
                }
            });
            expandedTrack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text1.setVisibility(View.VISIBLE);
                    textNext.setVisibility(View.GONE);
                    track.setVisibility(View.VISIBLE);
                    expandedTrack.setVisibility(View.GONE);
                }
            });
        }
        else {
            // Without a tall track only the texts swap; the track stays visible in both states.
            text1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text1.setVisibility(View.GONE);
                    textNext.setVisibility(View.VISIBLE);
                }
            });
            textNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    text1.setVisibility(View.VISIBLE);
                    textNext.setVisibility(View.GONE);
                }
            });
            // A track click opens or closes the note depending on whether the summary is showing
            // at that moment.
            track.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (text1.getVisibility() == View.VISIBLE) {
                        text1.setVisibility(View.GONE);
                        textNext.setVisibility(View.VISIBLE);
                    }
                    else {
                        text1.setVisibility(View.VISIBLE);
                        textNext.setVisibility(View.GONE);
                    }
                }
            });
            track.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (text1.getVisibility() == View.VISIBLE) {
                        text1.setVisibility(View.GONE);
                        textNext.setVisibility(View.VISIBLE);
                    }
                    else {
                        text1.setVisibility(View.VISIBLE);
                        textNext.setVisibility(View.GONE);
                    }
                }
            });
        }

        // The four or five children sit in one horizontal row; since only one track and one text
        // are visible at a time, the visible pair appears side by side.
        layoutHave = new LinearLayout(getContext());
        layoutHaveRef = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayoutRef);
        layoutParams = new LinearLayout.LayoutParams(layoutHaveRef.getLayoutParams());
        layoutParams.setMarginStart(Math.round(getResources().getDimension(R.dimen.mrtDisplayMarginStart) + 0.5f));
        layoutParams.setMarginEnd(Math.round(getResources().getDimension(R.dimen.mrtDisplayMarginEnd) + 0.5f));
        layoutHave.setLayoutParams(layoutParams);

        layoutHave.addView(track);
        if (expanded) {
            layoutHave.addView(expandedTrack);
        }

        layoutHave.addView(text1);
        layoutHave.addView(textNext);

        layoutMain.addView(layoutHave);
    }

    /**
     * A bold row is centred and used as a heading; a plain row keeps the reference gravity and
     * holds message content. highlight paints the light grey stripe used for alternating rows.
     */
    private void addTextRowBold(LinearLayout layoutMain, String format, boolean bold, boolean highlight) {
        TextView textRef, text1;
        LinearLayout.LayoutParams layoutParams;

        textRef = (TextView) this.getView().findViewById(R.id.idMRTTextRef);
        text1 = new TextView(getContext());
        layoutParams = new LinearLayout.LayoutParams(textRef.getLayoutParams());
        if (bold) layoutParams.gravity = Gravity.CENTER;
        text1.setLayoutParams(layoutParams);

        text1.setTypeface(textRef.getTypeface(),
                bold ? Typeface.BOLD : Typeface.NORMAL
        );
        if (highlight)
            text1.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.veryLightGrey));
        text1.setText(format);
        layoutMain.addView(text1);
    }

    /**
     * Two-column row weighted 1:3: a bold label on the left and the line's long name on the right,
     * coloured by line. A code not in the switch is shown as given.
     */
    private void addLineRow(LinearLayout layoutMain, String format1, String format2, boolean highlight) {
        TextView textRef, text1, text2;
        LinearLayout layoutHave, layoutHaveRef;

        String stringRes;

        int colorRes;

        LinearLayout.LayoutParams layoutParams;

        layoutHave = new LinearLayout(getContext());
        layoutHaveRef = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayoutRef);
        layoutParams = new LinearLayout.LayoutParams(layoutHaveRef.getLayoutParams());
        layoutParams.setMarginStart(0);
        layoutParams.setMarginEnd(0);
        layoutHave.setLayoutParams(layoutParams);

        textRef = (TextView) this.getView().findViewById(R.id.idMRTTextRef);
        text1 = new TextView(getContext());
        text2 = new TextView(getContext());
        // With zero width and weights 1 and 3, the columns split the row's width: a 400 px row
        // gives 100 px and 300 px.
        text1.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        text2.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
        text1.setTypeface(textRef.getTypeface(), Typeface.BOLD);

        text1.setText(format1);

        // A switch on a String needs a non-null value; a null code throws NullPointerException
        // here.
        switch (format2) {
            case "NSL":
                colorRes = 5;
                stringRes = "North South Line";
                break;
            case "NEL":
                colorRes = 6;
                stringRes = "North East Line";
                break;
            case "EWL":
                colorRes = 4;
                stringRes = "East West Line";
                break;
            case "CGL":
                colorRes = 2;
                stringRes = "Changi Extension";
                break;
            case "CCL":
                colorRes = 0;
                stringRes = "Circle Line";
                break;
            case "CEL":
                colorRes = 1;
                stringRes = "Circle Line Extention";
                break;
            case "DTL":
                colorRes = 3;
                stringRes = "Downtown Line";
                break;
            case "TEL":
                colorRes = 12;
                stringRes = format2;
                break;
            case "BPL":
                colorRes = 11;
                stringRes = "Bukit Panjang LRT";
                break;
            case "SWL":
                colorRes = 10;
                stringRes = "Sengkang West LRT Loop";
                break;
            case "SEL":
                colorRes = 9;
                stringRes = "Sengkang East LRT Loop";
                break;
            case "PWL":
                colorRes = 8;
                stringRes = "Punggol West LRT Loop";
                break;
            case "PEL":
                colorRes = 7;
                stringRes = "Punggol East LRT Loop";
                break;
            default:
                colorRes = -1;
                stringRes = format2;
                break;
        }

        // The text colour comes from lineColorRes, so status codes such as "NSL" share the colour
        // used for route headers, and any code it does not list gets the LRT colour.
        colorRes = lineColorRes(format2);

        text2.setText(stringRes);
        text2.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), colorRes));

        if (highlight) {
            text1.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.veryLightGrey));
            text2.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.veryLightGrey));
        }

        layoutHave.addView(text1);
        layoutHave.addView(text2);

        layoutMain.addView(layoutHave);
    }

    /**
     * Same two-column 1:3 layout as addLineRow, but the right column is plain text with no line
     * colour.
     */
    private void addLabelRow(LinearLayout layoutMain, String format1, String format2, boolean highlight) {
        TextView textRef, text1, text2;
        LinearLayout layoutHave, layoutHaveRef;

        LinearLayout.LayoutParams layoutParams;

        layoutHave = new LinearLayout(getContext());
        layoutHaveRef = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayoutRef);
        layoutParams = new LinearLayout.LayoutParams(layoutHaveRef.getLayoutParams());
        layoutParams.setMarginStart(0);
        layoutParams.setMarginEnd(0);
        layoutHave.setLayoutParams(layoutParams);

        textRef = (TextView) this.getView().findViewById(R.id.idMRTTextRef);
        text1 = new TextView(getContext());
        text2 = new TextView(getContext());
        text1.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        text2.setLayoutParams(
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3f));
        text1.setTypeface(textRef.getTypeface(), Typeface.BOLD);
        text1.setText(format1);
        text2.setText(format2);

        if (highlight) {
            text1.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.veryLightGrey));
            text2.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.veryLightGrey));
        }

        layoutHave.addView(text1);
        layoutHave.addView(text2);

        layoutMain.addView(layoutHave);
    }

    /**
     * Swaps the route panel for the status panel and rebuilds it from a raw status response. The
     * input "NO DATA" leaves both panels untouched.
     */
    private void showServiceStatus(String statusJSON) {
        if (statusJSON.equals("NO DATA")) return;

        JSONObject jsonObj;
        JSONArray jArr1, jArr2;

        TextView textStatus;
        LinearLayout layoutLines, layoutHave;

        layoutLines = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayout1Main);
        layoutLines.setVisibility(View.GONE);

        layoutHave = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayout2Main);
        layoutHave.setVisibility(View.VISIBLE);
        layoutHave.removeAllViews();

        int iStatus, i = 0;
        int colorRes = R.color.darkgreen;
        boolean highlight = true;

        // Keeps everything from the first "value key onward and prepends a brace, dropping what
        // precedes it: {"meta":"x","value":{...}} becomes {"value":{...}}. If "\"value" is absent,
        // indexOf gives -1 and substring throws StringIndexOutOfBoundsException, which the
        // JSONException handler below does not catch.
        statusJSON = "{" + statusJSON.substring(statusJSON.indexOf("\"value"));

        try {
            // The value object must hold an int Status and arrays AffectedSegments and Message; a
            // missing key throws JSONException and ends the parse, keeping the rows already added.
            jsonObj = new JSONObject(statusJSON);
            jsonObj = jsonObj.getJSONObject("value");

            iStatus = jsonObj.getInt("Status");
            jArr1 = jsonObj.getJSONArray("AffectedSegments");
            jArr2 = jsonObj.getJSONArray("Message");

            textStatus = (TextView) this.getView().findViewById(R.id.idMRTStatusText);
            // Status 1 turns both the button and the status text green; any other value turns them
            // red.
            if (iStatus == 1) {
                statusButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.darkgreen));
                textStatus.setText(getString(R.string.strNormalServices));
                colorRes = R.color.darkgreen;
            }
            else {
                statusButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.red));
                textStatus.setText(getString(R.string.strServiceDisruption));
                colorRes = R.color.red;
            }
            textStatus.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), colorRes));


            // Each non-empty field flips highlight, so the stripes alternate across all segments
            // instead of restarting for each one.
            highlight = true;
            if (jArr1.length() > 0) {
                addTextRowBold(layoutHave, "Affected Segments", true, false);
            }

            String line = "";
            // Each segment adds up to six rows in a fixed order and skips empty fields; a field
            // absent from the object throws JSONException.
            for (i = 0; i < jArr1.length(); i++) {
                line = jArr1.getJSONObject(i).getString("Line");
                if (!line.equals("")) {
                    addLineRow(layoutHave, "Line", line, highlight);
                    highlight = !highlight;
                }

                line = jArr1.getJSONObject(i).getString("Direction");
                if (!line.equals("")) {
                    addLabelRow(layoutHave, "Direction", line, highlight);
                    highlight = !highlight;
                }

                line = jArr1.getJSONObject(i).getString("Stations");
                if (!line.equals("")) {
                    addLabelRow(layoutHave, "Stations", line, highlight);
                    highlight = !highlight;
                }

                line = jArr1.getJSONObject(i).getString("FreePublicBus");
                if (!line.equals("")) {
                    addLabelRow(layoutHave, "Free Public Bus", line, highlight);
                    highlight = !highlight;
                }

                line = jArr1.getJSONObject(i).getString("FreeMRTShuttle");
                if (!line.equals("")) {
                    addLabelRow(layoutHave, "Free MRT Shuttle", line, highlight);
                    highlight = !highlight;
                }

                line = jArr1.getJSONObject(i).getString("MRTShuttleDirection");
                if (!line.equals("")) {
                    addLabelRow(layoutHave, "MRT Shuttle Direction", line, highlight);
                    highlight = !highlight;
                }
            }

            // Messages are only listed together with affected segments
            if (jArr1.length() > 0 && jArr2.length() > 0) {
                addTextRowBold(layoutHave, "Messages", true, false);

                // Message rows restart the stripes with a highlighted first row.
                highlight = true;
                for (i = 0; i < jArr2.length(); i++) {
                    addTextRowBold(layoutHave, jArr2.getJSONObject(i).getString("Content"), false, highlight);
                    highlight = !highlight;
                }
            }
        }
        catch (JSONException e) {
            // Parse errors are only printed; the panel keeps whatever rows were added before the
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * Accepts both the two-letter prefixes taken from station ids and the three-letter codes from
     * the status feed; CGL shares the EW colour, and anything unlisted, such as "BP", gets the LRT
     * colour.
     */
    private int lineColorRes(String lineID) {
        switch (lineID) {
            case "NS": case "NSL":
                return R.color.nscolor;
            case "NE": case "NEL":
                return R.color.necolor;
            case "EW": case "CGL": case "EWL":
                return R.color.ewcolor;
            case "CC": case "CCL":
                return R.color.cccolor;
            case "DT": case "DTL":
                return R.color.dtcolor;
            case "TE": case "TEL":
                return R.color.tecolor;
            default:
                return R.color.lrtcolor;
        }
    }

    /**
     * Walks the steps with a three-state machine. BOARD draws the first station and starts a
     * segment; RIDE adds each step's minutes and lists the stops; a step at an interchange whose
     * next step has the same name moves to CHANGE, which closes the segment and starts the next
     * line; the last step closes the final segment and adds the destination with totals.
     */
    private void showRoute(LinkedList<RouteStep> routeSteps) {
        int colorRes;
        String r1, r2, lineHeader = "", remarks = "";
        int stationCount = 1, travelTime = 0, totalStations = 0, totalTravelTime = 0;
        int state = STATE_BOARD;

        int numOfStations = routeSteps.size();

        LinearLayout layoutStatus, layoutRoute;

        LatLng latLng;

        // Hides the status panel and clears the route panel so each call draws a fresh route.
        layoutStatus = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayout2Main);
        layoutStatus.setVisibility(View.GONE);
        layoutRoute = (LinearLayout) this.getView().findViewById(R.id.idMRTLinearLayout1Main);
        layoutRoute.setVisibility(View.VISIBLE);
        layoutRoute.removeAllViews();


        // Starting colour until BOARD sets the first line's colour.
        colorRes = lineColorRes("NS");

        for (int i = 0; i < numOfStations; i++) {

            switch (state) {
                case STATE_BOARD:
                    r1 = routeSteps.get(i).getStation().getName();

                    // Starting at an interchange platform of the same station: board on the next step's line
                    if (routeSteps.get(i + 1).getStation().isInterchange() &&
                            (routeSteps.get(i + 1).getStation().getName().contains(r1) ||
                                    r1.contains(routeSteps.get(i + 1).getStation().getName()))) {
                        // The line code is the first two characters of the id; an id such as
                        // "EW24" gives "EW". i is advanced so the ride starts from the interchange
                        // entry rather than listing the same station twice.
                        r2 = routeSteps.get(i + 1).getStation().getId().substring(0, 2);
                        i = i + 1;
                    }
                    else {
                        r2 = routeSteps.get(i).getStation().getId().substring(0, 2);
                    }

                    Log.d("---> Path", "Board " + r2 + " train at " + r1);
                    Log.d("---> Path", "Towards (next stop) " + routeSteps.get(i + 1).getStation().getName());
                    // The header holds the line and the next stop; the stop count and minutes are
                    // added when the segment closes.
                    lineHeader = r2 + " Line\n -> " + routeSteps.get(i + 1).getStation().getName() + "\n";
                    colorRes = lineColorRes(r2);
                    latLng = new LatLng(
                            routeSteps.get(i).getStation().getLatitude(),
                            routeSteps.get(i).getStation().getLongitude()
                    );
                    addStationRow(layoutRoute, r1, colorRes, latLng);
                    // The first stop after boarding is numbered 1 in the stop list, and the
                    // segment's minutes restart at 0.
                    state = STATE_RIDE;
                    stationCount = 1;
                    travelTime = 0;
                    break;

                case STATE_RIDE:
                    r1 = routeSteps.get(i).getStation().getName();
                    if (routeSteps.get(i).getStation().isInterchange()) {
                        // At the second-to-last step, an interchange entry whose name overlaps the
                        // final step's is the same station, so only its minutes are added and it
                        // is not listed; otherwise it is listed like an ordinary stop.
                        if (i == (numOfStations - 2)) {
                            if (routeSteps.get(i + 1).getStation().getName().contains(r1) ||
                                    r1.contains(routeSteps.get(i + 1).getStation().getName())) {
                                travelTime = travelTime + routeSteps.get(i).getMinutes();
                                break;
                            }
                            travelTime = travelTime + routeSteps.get(i).getMinutes();
                            remarks = remarks + stationCount + ". " + routeSteps.get(i).getStation().getName() + " (" + travelTime+ ")\n";
                            stationCount++;
                        }
                        else {
                            // An exact name match with the next step marks a transfer: i skips the
                            // matching step, so after the loop increment CHANGE handles the step
                            // two positions on.
                            if (r1.equals(routeSteps.get(i + 1).getStation().getName())) {
                                travelTime = travelTime + routeSteps.get(i).getMinutes();
                                state = STATE_CHANGE;
                                i = i + 1;
                                break;
                            }
                            travelTime = travelTime + routeSteps.get(i).getMinutes();
                            remarks = remarks + stationCount + ". " + routeSteps.get(i).getStation().getName() + " (" + travelTime+ ")\n";
                            stationCount++;
                        }
                    }
                    else if (i == (numOfStations - 1)) {
                        travelTime = travelTime +  routeSteps.get(i).getMinutes();
                        totalTravelTime = totalTravelTime + travelTime;
                        totalStations = totalStations + stationCount;

                        Log.d("---> Path", "Number of stops = " + stationCount +
                                " Total num of stops = " + totalStations +
                                " Travel time = " + travelTime +
                                " Total travel time = " + totalTravelTime);

                        // For 3 stops taking 7 minutes this gives "3 stops (7 min)", placed three
                        // newlines below the header.
                        r1 = stationCount + " stops (" + travelTime + " min)";
                        lineHeader = lineHeader + "\n\n\n" + r1;
                        addExpandableRow(layoutRoute, lineHeader, colorRes, remarks);

                        r1 = "Total " + totalStations + " stops (" + totalTravelTime + " min)";
                        addStationRowWithNote(layoutRoute, routeSteps.get(i).getStation().getName(), colorRes,
                                new LatLng(routeSteps.get(i).getStation().getLatitude(),
                                        routeSteps.get(i).getStation().getLongitude()), r1);
                        remarks = "";

                    }
                    else {
                        // Each listed stop shows minutes counted from the start of the segment,
                        // not the trip: "2. Name (5)" means 5 minutes since boarding this line.
                        travelTime = travelTime +  routeSteps.get(i).getMinutes();
                        remarks = remarks + stationCount + ". " + routeSteps.get(i).getStation().getName() + " (" + travelTime + ")\n";
                        stationCount++;
                    }
                    break;

                // Adds the step's minutes to the finishing segment, then uses the step's name as
                // the transfer station and its id prefix as the new line.
                case STATE_CHANGE:
                    r1 = routeSteps.get(i).getStation().getName();
                    travelTime = travelTime + routeSteps.get(i).getMinutes();
                    r2 = routeSteps.get(i).getStation().getId().substring(0, 2);

                    Log.d("---> Path", "Number of stops = " + stationCount +
                            " Travel time = " + travelTime);
                    Log.d("---> Path", "Change to " + r2 + " line at " + r1);
                    Log.d("---> Path", "Towards (next stop) " + routeSteps.get(i + 1).getStation().getName());

                    // Closes the previous segment with its stop count and minutes before
                    // lineHeader is replaced for the new line.
                    addExpandableRow(layoutRoute,
                            lineHeader + "\n\n\n" + (stationCount + " stops (" + travelTime + " min)"),
                            colorRes, remarks);

                    lineHeader = r2 + " Line\n -> " + routeSteps.get(i + 1).getStation().getName() + "\n";
                    colorRes = lineColorRes(r2);
                    latLng = new LatLng(
                            routeSteps.get(i).getStation().getLatitude(),
                            routeSteps.get(i).getStation().getLongitude()
                    );
                    addStationRow(layoutRoute, r1, colorRes, latLng);

                    // Each change adds INTERCHANGE_MINUTES to the total: a 12-minute segment
                    // followed by a change adds 17.
                    totalTravelTime = totalTravelTime + travelTime + INTERCHANGE_MINUTES;
                    totalStations = totalStations + stationCount;
                    remarks = "";

                    stationCount = 1;
                    travelTime = 0;
                    state = STATE_RIDE;
                    break;

                default:
            }
        }
    }

    /**
     * After this, updateRoute has no graph until the next message reloads it.
     */
    private void clearGraph() {
        this.graph = null;
    }

    /**
     * Opens a readable database, loads stations first because edges resolve their ends through the
     * map that loadStations fills, builds a new graph, and closes the database. Each call also
     * replaces stations and stationNames.
     */
    private void loadGraph() {
        ConcurrentHashMap<String, MrtFragment.Station> stationMap = new ConcurrentHashMap<String, MrtFragment.Station>();
        MrtDatabaseHelper mrtDBHelper = new MrtDatabaseHelper(this.getContext());
        SQLiteDatabase db = mrtDBHelper.getReadableDatabase();
        this.stations = loadStations(db, stationMap);
        List<MrtFragment.Edge> edges = loadEdges(db, stationMap);
        this.graph = new MrtFragment.Graph(this.stations, edges);
        if (db.isOpen())
            db.close();
    }

    /**
     * Builds directed edges from three tables: ordinary links in both directions with their stored
     * weight, special links in the listed direction only, and interchange links in both
     * directions, weighted by the checkbox setting. Ids are sequential strings starting at "1".
     */
    private ArrayList<Edge> loadEdges(SQLiteDatabase db, ConcurrentHashMap<String, MrtFragment.Station> stationMap) {
        ArrayList<MrtFragment.Edge> edges = new ArrayList<MrtFragment.Edge>();
        int id = 1;
        MrtFragment.Edge edge = null;
        MrtFragment.Station p1 = null, p2 = null;
        String station1 = "", station2 = "";
        int weight = 0, travelTime = 0;
        Cursor cursor;

        cursor = db.query("MRTEDGE", new String[] {"_id", "STATION1", "STATION2", "TRAVELTIME", "WEIGHT"},
                null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                station1 = cursor.getString(cursor.getColumnIndexOrThrow("STATION1"));
                // An id that is not in stationMap gives a null end for the edge.
                p1 = stationMap.get(station1);
                station2 = cursor.getString(cursor.getColumnIndexOrThrow("STATION2"));
                p2 = stationMap.get(station2);

                travelTime = cursor.getInt(cursor.getColumnIndexOrThrow("TRAVELTIME"));
                weight = cursor.getInt(cursor.getColumnIndexOrThrow("WEIGHT"));

                // Each ordinary row gives two edges with the same values; the first row yields "1"
                // from p1 to p2 and "2" from p2 to p1.
                edge = new MrtFragment.Edge(String.valueOf(id),
                                p1, p2, travelTime, weight);
                id = id + 1;
                edges.add(edge);

                edge = new MrtFragment.Edge(String.valueOf(id),
                        p2, p1, travelTime, weight);
                id = id + 1;
                edges.add(edge);

                cursor.moveToNext();
            }
            while (cursor.isAfterLast() == false);
        }

        if (cursor != null) {
            cursor.close();
        }

        // Special links add one edge each, from STATION1 to STATION2 only.
        cursor = db.query("MRTEDGESPEC", new String[] {"_id", "STATION1", "STATION2", "TRAVELTIME", "WEIGHT"},
                null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {

            cursor.moveToFirst();
            do {
                station1 = cursor.getString(cursor.getColumnIndexOrThrow("STATION1"));
                p1 = stationMap.get(station1);
                station2 = cursor.getString(cursor.getColumnIndexOrThrow("STATION2"));
                p2 = stationMap.get(station2);

                travelTime = cursor.getInt(cursor.getColumnIndexOrThrow("TRAVELTIME"));
                weight = cursor.getInt(cursor.getColumnIndexOrThrow("WEIGHT"));

                edge = new MrtFragment.Edge(String.valueOf(id),
                        p1, p2, travelTime, weight);
                id = id + 1;
                edges.add(edge);

                cursor.moveToNext();
            }
            while (cursor.isAfterLast() == false);
        }

        if (cursor != null) {
            cursor.close();
        }

        cursor = db.query("MRTEDGEIC", new String[] {"_id", "STATION1", "STATION2", "TRAVELTIME", "WEIGHT"},
                null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // When checked, interchange edges weigh their travel time plus a penalty
            boolean checked = fewerChangesCheckBox.isChecked();

            cursor.moveToFirst();
            do {
                station1 = cursor.getString(cursor.getColumnIndexOrThrow("STATION1"));
                p1 = stationMap.get(station1);
                station2 = cursor.getString(cursor.getColumnIndexOrThrow("STATION2"));
                p2 = stationMap.get(station2);

                travelTime = cursor.getInt(cursor.getColumnIndexOrThrow("TRAVELTIME"));
                weight = cursor.getInt(cursor.getColumnIndexOrThrow("WEIGHT"));

                // With the box checked, the stored weight is ignored: a 4-minute transfer weighs
                // 104; unchecked, it keeps the database weight.
                if (checked) {
                    edge = new MrtFragment.Edge(String.valueOf(id),
                            p1, p2, travelTime,
                            travelTime + INTERCHANGE_PENALTY);
                }
                else {
                    edge = new MrtFragment.Edge(String.valueOf(id),
                            p1, p2, travelTime,
                            weight);
                }
                id = id + 1;
                edges.add(edge);

                if (checked) {
                    edge = new MrtFragment.Edge(String.valueOf(id),
                            p2, p1, travelTime,
                            travelTime + INTERCHANGE_PENALTY);
                }
                else {
                    edge = new MrtFragment.Edge(String.valueOf(id),
                            p2, p1, travelTime,
                            weight);
                }
                id = id + 1;
                edges.add(edge);

                cursor.moveToNext();
            }
            while (cursor.isAfterLast() == false);
        }

        if (cursor != null) {

            cursor.close();
        }

        return edges;
    }

    /**
     * Holds the station and edge lists it is given; RouteFinder copies them before searching.
     */
    private class Graph {
        private final List<MrtFragment.Station> stations;
        private final List<MrtFragment.Edge> edges;

        Graph(List<MrtFragment.Station> stations, List<MrtFragment.Edge> edges) {
            this.stations = stations;
            this.edges = edges;
        }

        List<MrtFragment.Station> getStations() {
            return stations;
        }

        List<MrtFragment.Edge> getEdges() {
            return edges;
        }
    }

    /**
     * A one-way link: weight is the search cost, travelTime is the minutes shown for the stop it
     * leads to.
     */
    private class Edge {
        private final String id;
        private final MrtFragment.Station from;
        private final MrtFragment.Station to;
        private final int weight;
        private final int travelTime;

        Edge(String id, MrtFragment.Station from, MrtFragment.Station to, int travelTime, int weight) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.travelTime = travelTime;
            this.weight = weight;
        }

        MrtFragment.Station getTo() {
            return to;
        }

        public MrtFragment.Station getFrom() {
            return from;
        }

        int getWeight() {
            return weight;
        }

        int getTravelTime() {
            return travelTime;
        }

        @Override
        public String toString() {
            return this.from + " " + this.to;
        }
    }

    /**
     * One station on a found path with the minutes of the edge used to reach it; the source step
     * carries 0.
     */
    private class RouteStep {

        private final MrtFragment.Station station;
        private final int minutes;

        RouteStep(MrtFragment.Station station, int minutes) {
            this.station = station;
            this.minutes = minutes;
        }

        MrtFragment.Station getStation() {
            return station;
        }

        int getMinutes() {
            return minutes;
        }
    }

    /**
     * Dijkstra's search using linear scans: pickClosest scans the frontier, and neighbour and edge
     * lookups scan the whole edge list. findShortestPaths must run before buildPath, which reads
     * the maps it fills.
     */
    public class RouteFinder {
        private final List<MrtFragment.Station> stations;
        private final List<MrtFragment.Edge> edges;

        /**
         * Settled stations have final distances; frontier holds stations reached but not yet
         * settled.
         */
        private Set<MrtFragment.Station> settled;
        private Set<MrtFragment.Station> frontier;

        /**
         * previous links each reached station to its predecessor; distances hold summed weights;
         * travelTimes hold only the minutes of the last edge into each station, not a running sum.
         */
        private Map<MrtFragment.Station, MrtFragment.Station> previous;
        private Map<MrtFragment.Station, Integer> distances;
        private Map<MrtFragment.Station, Integer> travelTimes;

        RouteFinder(MrtFragment.Graph graphToSearch) {
            // Copies the lists, so a later change to the graph's lists does not affect this
            // finder.
            this.stations = new ArrayList<MrtFragment.Station>(graphToSearch.getStations());
            this.edges = new ArrayList<MrtFragment.Edge>(graphToSearch.getEdges());
        }

        /**
         * Returns the frontier station with the smallest distance; ties go to whichever comes
         * first in HashSet order, which is unspecified.
         */
        private MrtFragment.Station pickClosest(Set<MrtFragment.Station> frontier) {
            MrtFragment.Station closest = null;

            for (MrtFragment.Station point : frontier) {
                if (closest == null || this.distanceTo(point) < this.distanceTo(closest)) {
                    closest = point;
                }
            }
            return closest;
        }

        /**
         * Returns [weight, travelTime] of the first edge from p1 to p2 in list order; if several
         * edges join the same pair, only the first one's values are used.
         */
        private ArrayList<Integer> findEdgeValues(MrtFragment.Station p1, MrtFragment.Station p2) {
            ArrayList<Integer> v;
            for (MrtFragment.Edge edge : this.edges) {
                if (edge.getFrom().equals(p1) && edge.getTo().equals(p2)) {
                    v = new ArrayList<Integer>();
                    v.add(edge.getWeight());
                    v.add(edge.getTravelTime());
                    return v;
                }
            }

            throw new RuntimeException("Should not happen");
        }

        /**
         * For each unsettled neighbour, takes the cost through p and records it, with the edge's
         * minutes and p as predecessor, when strictly smaller.
         */
        private void relax(MrtFragment.Station p) {
            int edgeDistance;

            ArrayList<Integer> v;

            for (MrtFragment.Station target : this.unsettledNeighbours(p)) {

                v = findEdgeValues(p, target);
                edgeDistance = v.get(0);

                // With p at 10 and an edge of weight 3, a target at 15 becomes 13; a target at 13
                // or less is unchanged.
                if (this.distanceTo(target) > this.distanceTo(p) + edgeDistance) {
                    this.distances.put(target, this.distanceTo(p) + edgeDistance);
                    this.travelTimes.put(target, v.get(1));
                    this.previous.put(target, p);
                    this.frontier.add(target);
                }
            }
        }

        /**
         * Settled stations are excluded, so a settled station never gets its distance changed;
         * parallel edges list the same neighbour more than once.
         */
        private List<MrtFragment.Station> unsettledNeighbours(MrtFragment.Station point) {
            List<MrtFragment.Station> neighbours = new ArrayList<MrtFragment.Station>();

            for (MrtFragment.Edge edge : this.edges) {

                if (edge.getFrom().equals(point) && !this.isSettled(edge.getTo())) {
                    neighbours.add(edge.getTo());
                }
            }
            return neighbours;
        }


        private boolean isSettled(MrtFragment.Station point) {
            return this.settled.contains(point);
        }

        /**
         * An unreached station counts as Integer.MAX_VALUE, so any finite route to it is shorter.
         */
        private int distanceTo(MrtFragment.Station point) {
            Integer distance = this.distances.get(point);
            if (distance == null) {
                return Integer.MAX_VALUE;
            }
            else {
                return distance;
            }
        }

        /**
         * Follows previous links from the target back to the source, then reverses the list so it
         * runs source to target. Returns null when the target has no predecessor, which covers
         * both an unreachable target and the source itself.
         */
        private LinkedList<RouteStep> buildPath(MrtFragment.Station target) {
            LinkedList<RouteStep> pathPoints = new LinkedList<RouteStep>();

            MrtFragment.Station step = target;

            if (this.previous.get(step) == null) {
                return null;
            }

            RouteStep routeStep = new RouteStep(target, this.travelTimes.get(target));

            pathPoints.add(routeStep);

            while (this.previous.get(step) != null) {

                step = this.previous.get(step);
                routeStep = new RouteStep(step, this.travelTimes.get(step));

                pathPoints.add(routeStep);
            }

            Collections.reverse(pathPoints);
            return pathPoints;
        }

        /**
         * Resets every map and set first, so one finder can be run again from a different source.
         */
        void findShortestPaths(MrtFragment.Station source) {
            this.settled = new HashSet<MrtFragment.Station>();
            this.frontier = new HashSet<MrtFragment.Station>();

            this.travelTimes = new HashMap<MrtFragment.Station, Integer>();
            this.distances = new HashMap<MrtFragment.Station, Integer>();
            this.previous = new HashMap<MrtFragment.Station, MrtFragment.Station>();

            this.travelTimes.put(source, 0);
            this.distances.put(source, 0);

            this.frontier.add(source);

            MrtFragment.Station closest;
            while (this.frontier.size() > 0) {
                closest = this.pickClosest(this.frontier);
                this.settled.add(closest);
                this.frontier.remove(closest);

                // Settling before relaxing means the closest station cannot be re-added, since
                // unsettledNeighbours skips settled stations.
                this.relax(closest);
            }
        }
    }

    /**
     * Builds a fresh finder from the current graph, searches from the source spinner's station and
     * draws the path to the destination's, then logs each step's name, id and minutes.
     */
    private void updateRoute() {

        MrtFragment.RouteFinder routeFinder = new MrtFragment.RouteFinder(this.graph);

        routeFinder.findShortestPaths(this.stations.get(this.sourceIndex));

        LinkedList<RouteStep> routeSteps = routeFinder.buildPath(this.stations.get(this.destinationIndex));

        showRoute(routeSteps);

        int minutes;
        Log.d("---> Path", "Details...");
        for (RouteStep routeStep: routeSteps) {
            minutes = routeStep.getMinutes();
            Log.d("---> Path", routeStep.getStation().getName() + " " +
                    routeStep.getStation().getId() + " " +
                    minutes);
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MrtFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // getContext() must implement MessageListener, or this cast throws ClassCastException.
        this.host = (MessageListener) getContext();
        Log.d("---> onAttach", "MRT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.stationRadius = getResources().getDimension(R.dimen.mrtStationRadius);
        this.trackThickness = getResources().getDimension(R.dimen.mrtTrackHeight);
        this.trackRadius = this.stationRadius;

        this.markerHeight = Math.round((2*this.stationRadius) + 0.5f);
        this.markerWidth = this.markerHeight;
        this.trackWidth = this.markerWidth;
        this.trackHeight = Math.round(this.trackThickness + 0.5f);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mrt, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Only the status and map-image clicks are wired here; they send messages 73 and 71 with
        // no bundle, and the other listeners are installed later in onMessage.
        if (getView() != null) {
            sourceSpinner = (Spinner) getView().findViewById(R.id.idMRTSourceSpinner);
            destinationSpinner = (Spinner) getView().findViewById(R.id.idMRTDestinationSpinner);
            fewerChangesCheckBox = (CheckBox) getView().findViewById(R.id.idMRTCheckBox);

            showMapButton = (Button) getView().findViewById(R.id.idMRTShowMapButton);
            statusButton = (Button) getView().findViewById(R.id.idMRTStatusButton);
            statusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.onMessage(73, null);
                }
            });
            getView().findViewById(R.id.idMRTMapImageView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    host.onMessage(71, null);
                }
            });
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        Log.d("---> onDetech", "List");
        this.host = null;
    }

    @Override
    public void onMessage(int msgId, Bundle bundle) {

        if (msgId == 44) {
            clearGraph();
            return;
        }

        if (msgId == 73) {
            String statusJSON = bundle.getString("RESULT");
            if (statusJSON.length() > 0)
                showServiceStatus(statusJSON);
            return;
        }

        // Loaded first because the spinner adapters below are built from the stationNames list
        // that loadGraph fills.
        loadGraph();

        // A checkbox click reloads the graph so the interchange weights follow the new setting,
        // then reroutes when the two stations differ.
        if (this.fewerChangesCheckBox.hasOnClickListeners() == false) {
            this.fewerChangesCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadGraph();

                    if (sourceIndex != destinationIndex) {
                        updateRoute();
                    }
                }
            });
        }

        if (this.sourceSpinner.getOnItemSelectedListener() == null) {
            ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, this.stationNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.sourceSpinner.setAdapter(adapter);
            this.sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Choosing the station already set as destination only stores the position; no
                    // route is drawn for it.
                    sourceIndex = position;

                    if (destinationIndex != position) {
                        updateRoute();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Destination spinner
        if (this.destinationSpinner.getOnItemSelectedListener() == null) {
            ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, this.stationNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.destinationSpinner.setAdapter(adapter);
            this.destinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Mirrors the source listener: the destination position is stored, and a route
                    // is drawn only when it differs from the source.
                    destinationIndex = position;

                    if (sourceIndex != position) {
                        updateRoute();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // The show-map button switches between the planner panels and the full map image, changing
        // its own text to match.
        if (this.showMapButton.hasOnClickListeners() == false) {
            this.showMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View toLayout = getView().findViewById(R.id.idMRTToLayout);
                    View fromLayout = getView().findViewById(R.id.idMRTFromLayout);
                    View displayLayout = getView().findViewById(R.id.idMRTScrollView);

                    mapImageView = (ImageView) getView().findViewById(R.id.idMRTMapImageView);

                    // mapHidden is true while the map is not showing, so this click shows it.
                    boolean mapHidden = mapImageView.getVisibility() == View.GONE;

                    // Map showing: hide it and bring back the spinners and route panel.
                    if (mapHidden == false) {
                        mapImageView.setVisibility(View.GONE);
                        fromLayout.setVisibility(View.VISIBLE);
                        toLayout.setVisibility(View.VISIBLE);
                        displayLayout.setVisibility(View.VISIBLE);

                        ((Button) v).setText(R.string.strMRTShowMap);
                        return;
                    }

                    // Map hidden: hide the planner panels and show the map in their place.
                    toLayout.setVisibility(View.GONE);
                    fromLayout.setVisibility(View.GONE);
                    displayLayout.setVisibility(View.GONE);
                    mapImageView.setVisibility(View.VISIBLE);

                    Drawable drawable= android.support.v4.content.ContextCompat.getDrawable(getContext(),
                            R.drawable.mrt_sys_map);

                    mapImageView.setScaleType(ImageView.ScaleType.MATRIX);

                    ((Button) v).setText(R.string.strMRTHideMap);

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

                    Log.d("---> Screen HxW", displayMetrics.heightPixels + " " + displayMetrics.widthPixels);
                    Log.d("---> Image HxW", drawable.getIntrinsicHeight() + " " + drawable.getIntrinsicWidth());

                    // Fits the image to the screen width with a 5% margin: a 1080 px wide screen
                    // and a 2000 px wide image give 0.54, then 0.513. getRealMetrics includes
                    // system bars in the width.
                    float fWidthScale = ((float) displayMetrics.widthPixels) / drawable.getIntrinsicWidth();

                    mapScale = 0.95f * fWidthScale;

                    Matrix matrix = new Matrix();
                    Log.d("---> Scale", "" + mapScale);
                    // The same factor on both axes keeps the map's aspect ratio; the MATRIX scale
                    // type set above is what makes the image view apply this matrix.
                    matrix.setScale(mapScale, mapScale);

                    mapImageView.setImageMatrix(matrix);
                }
            });
        }

    }
}
