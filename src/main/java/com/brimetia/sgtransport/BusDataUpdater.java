/*
 * Downloads transit data from a paged remote API through HttpFetchTask and either stores it in the
 * local SQLite tables or turns live arrival responses into Bus and BusArrival objects. Every
 * parser trims the response so it starts at the "value" or "Services" key, prepends "{" and reads
 * it with org.json, while the small parse helpers turn fields into ints or doubles with -1 for
 * blank values. updateAllData refills the stop, route and service tables in that order, paging
 * with a growing $skip offset, and then removes route rows whose bus number has no service row.
 * getBus and getBusArrivals fetch live arrivals for one stop, and getBusArrivals falls back to the
 * stored first and last bus times for services with no live entry. Each public entry point first
 * asks NetworkChecker for connectivity and does nothing or returns null when none is reported.
 */
package com.brimetia.sgtransport;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.brimetia.librarycomponent.NetworkChecker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles updating of the remote bus data information in local database
 */

class BusDataUpdater {
    /**
     * Source of every string resource, of the network check and of each SgBusDatabase helper made
     * here; the comparisons with resource text in the parsers depend on it.
     */
    private Context context;
    /**
     * Passed as the second argument of every HttpFetchTask request, next to the URL and the
     * "15000" argument.
     */
    private String mAPIKey;

    BusDataUpdater(Context context, String apiKey) {
        this.context = context;
        this.mAPIKey = apiKey;
    }

    /**
     * Parses the bus stop information from a JSON string
     * and inserts them into the local database
     *
     * @param db    Local Database
     * @param inStr JSON string containing bus stop information
     * @return number of entries in the received page, 0 if it could not be read
     */
    private int insertBusStops(SQLiteDatabase db, String inStr) {
        // A response equal to the strNoData text counts as an empty page, so 0 is returned and the
        // paging loop in updateAllData stops.
        String noDataStr = context.getString(R.string.strNoData);
        if (!inStr.equals(noDataStr)) {
            // The response must contain the "value key, because indexOf returns -1 otherwise and
            // substring(-1) throws StringIndexOutOfBoundsException, which this method does not
            // catch.
            int index = inStr.indexOf("\"value");

            // Dropping everything before the key and adding "{" leaves an object whose first
            // member is the value array, so any fields the server puts before the array are
            // ignored.
            inStr = inStr.substring(index);
            inStr = "{" + inStr;

            // Parse the string into a JSON object
            int arrLength = 0;
            // arrLength is set before the loop, so a JSONException on a later entry still returns
            // the full page length and keeps the rows inserted before it; only a failure before
            // the array is read returns 0.
            try {
                JSONObject jsonPlot = new JSONObject(inStr);
                JSONArray jsonArr = jsonPlot.getJSONArray("value");
                arrLength = jsonArr.length();
                for (int i = 0; i < arrLength; i++) {
                    // Get a JSONObject from the JSON array
                    JSONObject jsonEntry = jsonArr.getJSONObject(i);
                    // Extract the bus stop information out from JSON string.
                    String code = jsonEntry.getString("BusStopCode");
                    String rname = jsonEntry.getString("RoadName");
                    String descp = jsonEntry.getString("Description");
                    float latt = (float) jsonEntry.getDouble("Latitude");
                    float lngt = (float) jsonEntry.getDouble("Longitude");
                    // Stops with a latitude of 0.5 or less, including 0, are not stored but still
                    // count in the returned length, so the $skip offset built from it stays in
                    // step with the server's paging.
                    if (latt > 0.5) {
                        ContentValues cv = new ContentValues();
                        cv.put("CODE", code);
                        cv.put("ROADNAME", rname);
                        cv.put("DESCRIPTION", descp);
                        cv.put("LAT", latt);
                        cv.put("LNG", lngt);
                        // The row id returned by insert is not checked, so a failed insert does
                        // not stop the page.
                        db.insert("BUSSTOPTAB", null, cv);
                    }
                }
                // The caller adds this count to its $skip offset and requests the next page for as
                // long as it is above 0.
                return arrLength;
            } catch (JSONException e) {
                e.printStackTrace();
                return arrLength;
            }
        }
        return 0;
    }

    /**
     * Returns the OriginCode as an int, or -1 when the field is an empty string or missing; a
     * non-numeric value makes Integer.valueOf throw NumberFormatException, which is not caught
     * here.
     */
    private int parseOriginCode(JSONObject jsonEntry) {
        try {
            String code = jsonEntry.getString("OriginCode");
            if (code.equals("")) {
                return -1;
            } else {
                return Integer.valueOf(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Turns an estimated arrival timestamp into whole minutes from curTimeStr, as a string;
     * minutes of 0 or less give strArr, and a null, empty or malformed estimate gives
     * strNotApplicable.
     */
    private String formatArrival(String estTimeStr, String curTimeStr, int position, boolean arrExist) {
        String estTimeStringFormatted = "";

        String[] parts, timeArr;

        if (estTimeStr != null && !estTimeStr.equals("")) {
            // The estimate must hold a "T" between date and time, otherwise the length check below
            // returns strNotApplicable.
            parts = estTimeStr.split("T");

            if (parts.length < 2)
                return context.getString(R.string.strNotApplicable);
            // Drops any "+" zone suffix and splits on ":", so a time part of the form
            // T10:15:30+hh:mm yields 10, 15 and 30; a non-numeric piece makes parseInt throw
            // NumberFormatException.
            timeArr = parts[1].split("\\+")[0].split(":");
            if (timeArr.length < 3)
                return context.getString(R.string.strNotApplicable);

            int esth = Integer.parseInt(timeArr[0]);
            int estm = Integer.parseInt(timeArr[1]);
            int ests = Integer.parseInt(timeArr[2]);

            // curTimeStr comes from the callers' HH:mm:ss formatter, so it splits into exactly
            // three numeric parts.
            timeArr = curTimeStr.split(":");
            if (timeArr.length < 3)
                return context.getString(R.string.strNotApplicable);

            int curh = Integer.parseInt(timeArr[0]);
            int curm = Integer.parseInt(timeArr[1]);
            int curs = Integer.parseInt(timeArr[2]);

            int hourDiff = esth - curh;
            // Estimated arrival lies past midnight
            if (hourDiff < -20) {
                // For example, an estimate of 00:02:00 at 23:58:00 gives an hourDiff of -23, which
                // becomes 1, and then 3600 - 56 * 60 + 0 = 240 seconds, or 4 minutes.
                hourDiff += 24;
            }
            // Seconds until arrival, plus AppConfig.timeOffsetSeconds. For example, an estimate of
            // 10:15:30 at 10:12:00 with a zero offset gives 210 seconds, which shows as 3 minutes.
            int intervalSec = hourDiff * 3600 +
                    (estm - curm) * 60 +
                    (ests - curs) + AppConfig.timeOffsetSeconds;

            // Integer division truncates toward zero, so anything from -59 to 119 seconds gives at
            // most 1, and under 60 seconds gives 0 and shows strArr.
            int intervalMin = intervalSec / 60;
            if (intervalMin > 0) {
                estTimeStringFormatted = String.valueOf(intervalMin);
            } else {
                estTimeStringFormatted = context.getString(R.string.strArr);
            }
        } else estTimeStringFormatted = context.getString(R.string.strNotApplicable);
        return estTimeStringFormatted;
    }

    /**
     * Maps each ServiceNo in a bus-arrival response to a list of three BusArrival entries, one per
     * NextBus, NextBus2 and NextBus3 object. An empty or strNoData response gives an empty map, a
     * JSONException keeps the services added before it, and a repeated ServiceNo replaces the
     * earlier list.
     */
    private ConcurrentHashMap<String, ArrayList<BusArrival>> parseArrivals(String inStr) {
        int i;
        int index;
        JSONObject jsonPlot, jsonEntry;
        JSONArray jsonArr;
        String routeStr, curTimeStr;
        String estTimeStr, estTimeStr2, estTimeStr3;

        ConcurrentHashMap<String, ArrayList<BusArrival>> busArrMap = new ConcurrentHashMap<>();

        if (inStr.length() > 0 && !inStr.equals(context.getString(R.string.strNoData))) {
            // Same trimming as the page parsers, keyed on "Services; the key must be present or
            // substring(-1) throws.
            index = inStr.indexOf("\"Services");
            inStr = inStr.substring(index);
            inStr = "{" + inStr;
            try {
                jsonPlot = new JSONObject(inStr);
                jsonArr = jsonPlot.getJSONArray("Services");
                int arrLength = jsonArr.length();
                for (i = 0; i < arrLength; i++) {
                    // Get a JSONObject from the JSON array
                    jsonEntry = jsonArr.getJSONObject(i);
                    routeStr = jsonEntry.getString("ServiceNo");

                    // Parsing arrival details
                    ArrayList<BusArrival> busArrivals = new ArrayList<>();

                    /** Bus 1 **/
                    // Get first estimated arrival time
                    DateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                    Date curDate = new Date();
                    // The current time is read once per service and shared by all three estimates,
                    // so they are measured against the same instant.
                    curTimeStr = sdf.format(curDate);
                    // jsonEntry now points at the NextBus object, which is why the second and
                    // third steps fetch the service object again from jsonArr.
                    jsonEntry = jsonEntry.getJSONObject("NextBus");
                    estTimeStr = jsonEntry.getString("EstimatedArrival");

                    estTimeStr = formatArrival(estTimeStr, curTimeStr, 0, true);
                    // noArrival stays true only when all three estimates are strNotApplicable, and
                    // then the placeholder branch below replaces them.
                    boolean noArrival = estTimeStr.equals(context.getString(R.string.strNotApplicable));
                    // Set once an earlier estimate was valid; it is handed to formatArrival for
                    // the later estimates.
                    boolean arrExist = false;
                    // -1 marks every detail as unknown and is kept whenever the estimate is
                    // strNotApplicable.
                    int originCode = -1; // to be inserted
                    int destinCode = -1; // to be inserted
                    double latitude = -1; // to be inserted
                    double longitude = -1; // to be inserted
                    int visitNum = -1; // to be inserted
                    int load = -1; // to be inserted
                    int feature = -1; // to be inserted
                    int type = -1; // to be inserted

                    // Details are read only for a usable estimate; a missing Load, Feature or Type
                    // key throws JSONException and ends the whole parse through the catch below.
                    if (!estTimeStr.equals(context.getString(R.string.strNotApplicable))) {
                        originCode = parseOriginCode(jsonEntry);
                        destinCode = parseDestinationCode(jsonEntry);
                        latitude = parseLatitude(jsonEntry);
                        longitude = parseLongitude(jsonEntry);
                        visitNum = parseVisitNumber(jsonEntry);
                        // Load, Feature and Type become small int codes through parseLoad,
                        // parseFeature and parseBusType, each giving -1 for unrecognised text.
                        load = parseLoad(jsonEntry.getString("Load"));
                        feature = parseFeature(jsonEntry.getString("Feature"));
                        type = parseBusType(jsonEntry.getString("Type"));
                        arrExist = true;
                    }

                    BusArrival busArr1 = new BusArrival(estTimeStr, load,
                            latitude, longitude, visitNum, feature, originCode, destinCode, type);
                    busArrivals.add(busArr1);

                    // Get second estimated arrival time
                    jsonEntry = jsonArr.getJSONObject(i);
                    jsonEntry = jsonEntry.getJSONObject("NextBus2");
                    estTimeStr2 = jsonEntry.getString("EstimatedArrival");
                    estTimeStr2 = formatArrival(estTimeStr2, curTimeStr, 1, arrExist);
                    if (!estTimeStr2.equals(context.getString(R.string.strNotApplicable))) {
                        noArrival = false;
                    }

                    // Reset so details of the first bus never carry over into the second entry
                    // when the second estimate is unusable.
                    originCode = -1; // to be inserted
                    destinCode = -1; // to be inserted
                    latitude = -1; // to be inserted
                    longitude = -1; // to be inserted
                    visitNum = -1; // to be inserted
                    load = -1; // to be inserted
                    feature = -1; // to be inserted
                    type = -1; // to be inserted

                    if (!estTimeStr2.equals(context.getString(R.string.strNotApplicable))) {
                        originCode = parseOriginCode(jsonEntry);
                        destinCode = parseDestinationCode(jsonEntry);
                        latitude = parseLatitude(jsonEntry);
                        longitude = parseLongitude(jsonEntry);
                        visitNum = parseVisitNumber(jsonEntry);
                        load = parseLoad(jsonEntry.getString("Load"));
                        feature = parseFeature(jsonEntry.getString("Feature"));
                        type = parseBusType(jsonEntry.getString("Type"));
                        arrExist = true;
                    }
                    BusArrival busArr2 = new BusArrival(estTimeStr2, load,
                            latitude, longitude, visitNum, feature, originCode, destinCode, type);
                    busArrivals.add(busArr2);

                    // Get third estimated arrival time
                    jsonEntry = jsonArr.getJSONObject(i);
                    jsonEntry = jsonEntry.getJSONObject("NextBus3");
                    estTimeStr3 = jsonEntry.getString("EstimatedArrival");
                    estTimeStr3 = formatArrival(estTimeStr3, curTimeStr, 2, arrExist);
                    if (!estTimeStr3.equals(context.getString(R.string.strNotApplicable))) {
                        noArrival = false;
                    }

                    // Reset again for the third entry, for the same reason.
                    originCode = -1; // to be inserted
                    destinCode = -1; // to be inserted
                    latitude = -1; // to be inserted
                    longitude = -1; // to be inserted
                    visitNum = -1; // to be inserted
                    load = -1; // to be inserted
                    feature = -1; // to be inserted
                    type = -1; // to be inserted

                    if (!estTimeStr3.equals(context.getString(R.string.strNotApplicable))) {
                        originCode = parseOriginCode(jsonEntry);
                        destinCode = parseDestinationCode(jsonEntry);
                        latitude = parseLatitude(jsonEntry);
                        longitude = parseLongitude(jsonEntry);
                        visitNum = parseVisitNumber(jsonEntry);
                        load = parseLoad(jsonEntry.getString("Load"));
                        feature = parseFeature(jsonEntry.getString("Feature"));
                        type = parseBusType(jsonEntry.getString("Type"));
                    }

                    BusArrival busArr3;
                    // When all three estimates were strNotApplicable, the list built so far is
                    // discarded and replaced by three entries carrying strNo, strEst and strAvail
                    // with every number -1.
                    if (!noArrival) {
                        busArr3 = new BusArrival(estTimeStr3, load,
                                latitude, longitude, visitNum, feature, originCode, destinCode, type);
                    } else {
                        // no arrivals for this route
                        busArrivals = new ArrayList<>();
                        busArr1 = new BusArrival(context.getString(R.string.strNo),
                                -1, -1, -1, -1, -1, -1, -1, -1);
                        busArrivals.add(busArr1);
                        busArr2 = new BusArrival(context.getString(R.string.strEst),
                                -1, -1, -1, -1, -1, -1, -1, -1);
                        busArrivals.add(busArr2);
                        busArr3 = new BusArrival(context.getString(R.string.strAvail),
                                -1, -1, -1, -1, -1, -1, -1, -1);
                    }
                    busArrivals.add(busArr3);
                    // ServiceNo is read with getString, so the key handed to the
                    // ConcurrentHashMap, which rejects null keys, is always a string.
                    busArrMap.put(routeStr, busArrivals);
                } // End of associated bus services iterations

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return busArrMap;
    }


    /**
     * Parses the bus route information from a JSON string
     * and inserts them into the local database
     *
     * @param db    Local Database
     * @param inStr JSON string containing bus route information
     * @return number of entries in the received page, 0 if it could not be read
     */
    private int insertBusRoutes(SQLiteDatabase db, String inStr) {

        int index, i;
        String busno, busOp, code, wdf, wdl, satf, satl, sunf, sunl;
        int d, s;
        float dist;
        JSONObject jsonPlot;
        JSONArray jsonArr;

        String noDataStr = context.getString(R.string.strNoData);
        if (!inStr.equals(noDataStr)) {
            index = inStr.indexOf("\"value");
            inStr = inStr.substring(index);
            inStr = "{" + inStr;

            // Parse the string into a JSON object
            int arrLength = 0;
            try {
                jsonPlot = new JSONObject(inStr);
                jsonArr = jsonPlot.getJSONArray("value");
                arrLength = jsonArr.length();
                for (i = 0; i < arrLength; i++) {
                    // Get a JSONObject from the JSON array
                    JSONObject jsonEntry = jsonArr.getJSONObject(i);
                    // Extract the bus route information out from JSON string.
                    busno = jsonEntry.getString("ServiceNo");
                    busOp = jsonEntry.getString("Operator");
                    d = jsonEntry.getInt("Direction");
                    s = jsonEntry.getInt("StopSequence");
                    code = jsonEntry.getString("BusStopCode");
                    String distInit = jsonEntry.getString("Distance");
                    // org.json returns the text "null" from getString for a JSON null, so a
                    // missing distance is stored as 0; other non-numeric text makes parseFloat
                    // throw NumberFormatException, which is not caught here.
                    if (distInit.equals("null")) dist = 0;
                    else dist = Float.parseFloat(distInit);
                    // The first and last bus times are stored as the raw strings; getBusArrivals
                    // later reads them as HHmm digits.
                    wdf = jsonEntry.getString("WD_FirstBus");
                    wdl = jsonEntry.getString("WD_LastBus");
                    satf = jsonEntry.getString("SAT_FirstBus");
                    satl = jsonEntry.getString("SAT_LastBus");
                    sunf = jsonEntry.getString("SUN_FirstBus");
                    sunl = jsonEntry.getString("SUN_LastBus");

                    ContentValues cv = new ContentValues();
                    cv.put("BUSNO", busno);
                    cv.put("BUSOP", busOp);
                    cv.put("DIR", d);
                    cv.put("STOPNO", s);
                    cv.put("CODE", code);
                    cv.put("DIST", dist);
                    cv.put("WDF", wdf);
                    cv.put("WDL", wdl);
                    cv.put("SATF", satf);
                    cv.put("SATL", satl);
                    cv.put("SUNF", sunf);
                    cv.put("SUNL", sunl);

                    db.insert("BUSROUTETAB", null, cv);
                }
                // As with stops, the returned count drives the $skip offset in updateAllData.
                return arrLength;
            } catch (JSONException e) {
                e.printStackTrace();
                return arrLength;
            }
        }
        return 0;
    }

    /**
     * Same rules as parseOriginCode, applied to the DestinationCode field.
     */
    private int parseDestinationCode(JSONObject jsonEntry) {
        try {
            String code = jsonEntry.getString("DestinationCode");
            if (code.equals("")) {
                return -1;
            } else {
                return Integer.valueOf(code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Parses a bus-arrival response the same way as parseArrivals, but collects one Bus per
     * service in response order, so repeated service numbers are all kept. Only the strNoData text
     * is checked before the "Services lookup, and a JSONException keeps the services added before
     * it.
     */
    private ArrayList<Bus> parseBusServices(String inStr) {
        int i;
        int index;
        JSONObject jsonPlot, jsonEntry;
        JSONArray jsonArr;
        String routeStr, curTimeStr;
        String estTimeStr, estTimeStr2, estTimeStr3;

        ArrayList<Bus> busServices = new ArrayList<>();

        if (!inStr.equals(context.getString(R.string.strNoData))) {
            index = inStr.indexOf("\"Services");
            inStr = inStr.substring(index);
            inStr = "{" + inStr;
            try {
                jsonPlot = new JSONObject(inStr);
                jsonArr = jsonPlot.getJSONArray("Services");
                int arrLength = jsonArr.length();
                for (i = 0; i < arrLength; i++) {
                    // Get a JSONObject from the JSON array
                    jsonEntry = jsonArr.getJSONObject(i);
                    routeStr = jsonEntry.getString("ServiceNo");

                    // Parsing arrival details
                    ArrayList<BusArrival> busArrivals = new ArrayList<>();

                    /** Bus 1 **/
                    // Get first estimated arrival time
                    DateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
                    Date curDate = new Date();
                    curTimeStr = sdf.format(curDate);
                    // jsonEntry becomes the NextBus child here, so the later steps read the
                    // service object again from jsonArr.
                    jsonEntry = jsonEntry.getJSONObject("NextBus");
                    estTimeStr = jsonEntry.getString("EstimatedArrival");

                    estTimeStr = formatArrival(estTimeStr, curTimeStr, 0, true);
                    // Stays true only while every estimate so far is strNotApplicable; the later
                    // estimates clear it.
                    boolean noArrival = estTimeStr.equals(context.getString(R.string.strNotApplicable));
                    boolean arrExist = false;
                    int originCode = -1; // to be inserted
                    int destinCode = -1; // to be inserted
                    double latitude = -1; // to be inserted
                    double longitude = -1; // to be inserted
                    int visitNum = -1; // to be inserted
                    int load = -1; // to be inserted
                    int feature = -1; // to be inserted
                    int type = -1; // to be inserted

                    // Details are read only for a usable estimate, and missing Load, Feature or
                    // Type keys abort the parse through the catch below.
                    if (!estTimeStr.equals(context.getString(R.string.strNotApplicable))) {
                        originCode = parseOriginCode(jsonEntry);
                        destinCode = parseDestinationCode(jsonEntry);
                        latitude = parseLatitude(jsonEntry);
                        longitude = parseLongitude(jsonEntry);
                        visitNum = parseVisitNumber(jsonEntry);
                        load = parseLoad(jsonEntry.getString("Load"));
                        feature = parseFeature(jsonEntry.getString("Feature"));
                        type = parseBusType(jsonEntry.getString("Type"));
                        arrExist = true;
                    }

                    BusArrival busArr1 = new BusArrival(estTimeStr, load,
                            latitude, longitude, visitNum, feature, originCode, destinCode, type);
                    busArrivals.add(busArr1);

                    // Get second estimated arrival time
                    jsonEntry = jsonArr.getJSONObject(i);
                    jsonEntry = jsonEntry.getJSONObject("NextBus2");
                    estTimeStr2 = jsonEntry.getString("EstimatedArrival");
                    estTimeStr2 = formatArrival(estTimeStr2, curTimeStr, 1, arrExist);
                    if (!estTimeStr2.equals(context.getString(R.string.strNotApplicable))) {
                        noArrival = false;
                    }

                    // Cleared so values from the first bus do not leak into the second entry.
                    originCode = -1; // to be inserted
                    destinCode = -1; // to be inserted
                    latitude = -1; // to be inserted
                    longitude = -1; // to be inserted
                    visitNum = -1; // to be inserted
                    load = -1; // to be inserted
                    feature = -1; // to be inserted
                    type = -1; // to be inserted

                    if (!estTimeStr2.equals(context.getString(R.string.strNotApplicable))) {
                        originCode = parseOriginCode(jsonEntry);
                        destinCode = parseDestinationCode(jsonEntry);
                        latitude = parseLatitude(jsonEntry);
                        longitude = parseLongitude(jsonEntry);
                        visitNum = parseVisitNumber(jsonEntry);
                        load = parseLoad(jsonEntry.getString("Load"));
                        feature = parseFeature(jsonEntry.getString("Feature"));
                        type = parseBusType(jsonEntry.getString("Type"));
                        arrExist = true;
                    }
                    BusArrival busArr2 = new BusArrival(estTimeStr2, load,
                            latitude, longitude, visitNum, feature, originCode, destinCode, type);
                    busArrivals.add(busArr2);

                    // Get third estimated arrival time
                    jsonEntry = jsonArr.getJSONObject(i);
                    jsonEntry = jsonEntry.getJSONObject("NextBus3");
                    estTimeStr3 = jsonEntry.getString("EstimatedArrival");
                    estTimeStr3 = formatArrival(estTimeStr3, curTimeStr, 2, arrExist);
                    if (!estTimeStr3.equals(context.getString(R.string.strNotApplicable))) {
                        noArrival = false;
                    }

                    // Cleared so values from the second bus do not leak into the third entry.
                    originCode = -1; // to be inserted
                    destinCode = -1; // to be inserted
                    latitude = -1; // to be inserted
                    longitude = -1; // to be inserted
                    visitNum = -1; // to be inserted
                    load = -1; // to be inserted
                    feature = -1; // to be inserted
                    type = -1; // to be inserted

                    if (!estTimeStr3.equals(context.getString(R.string.strNotApplicable))) {
                        originCode = parseOriginCode(jsonEntry);
                        destinCode = parseDestinationCode(jsonEntry);
                        latitude = parseLatitude(jsonEntry);
                        longitude = parseLongitude(jsonEntry);
                        visitNum = parseVisitNumber(jsonEntry);
                        load = parseLoad(jsonEntry.getString("Load"));
                        feature = parseFeature(jsonEntry.getString("Feature"));
                        type = parseBusType(jsonEntry.getString("Type"));
                    }

                    BusArrival busArr3;
                    // With no usable estimate at all, the three entries are swapped for the strNo,
                    // strEst and strAvail placeholders with -1 details.
                    if (!noArrival) {
                        busArr3 = new BusArrival(estTimeStr3, load,
                                latitude, longitude, visitNum, feature, originCode, destinCode, type);
                    } else {
                        // no arrivals for this route
                        busArrivals = new ArrayList<>();
                        busArr1 = new BusArrival(context.getString(R.string.strNo),
                                -1, -1, -1, -1, -1, -1, -1, -1);
                        busArrivals.add(busArr1);
                        busArr2 = new BusArrival(context.getString(R.string.strEst),
                                -1, -1, -1, -1, -1, -1, -1, -1);
                        busArrivals.add(busArr2);
                        busArr3 = new BusArrival(context.getString(R.string.strAvail),
                                -1, -1, -1, -1, -1, -1, -1, -1);
                    }
                    busArrivals.add(busArr3);
                    // Each Bus pairs the service number with its three arrival entries in NextBus
                    // order.
                    Bus thisBus = new Bus(routeStr, busArrivals);
                    busServices.add(thisBus);
                } // End of associated bus services iterations

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return busServices;
    }

    /**
     * Reads Latitude as text and converts it with Double.valueOf, so both numeric and string JSON
     * values work; an empty string or a missing key gives -1, the same value used for unknown
     * positions.
     */
    private double parseLatitude(JSONObject jsonEntry) {
        try {
            String latt = jsonEntry.getString("Latitude");
            if (latt.equals("")) {
                return -1;
            } else {
                return Double.valueOf(latt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Parses the bus service information from a JSON string
     * and inserts them into the local database
     *
     * @param db    Local Database
     * @param inStr JSON string containing bus service information
     * @return number of entries in the received page, 0 if it could not be read
     */
    private int insertBusServices(SQLiteDatabase db, String inStr) {

        int index, i;
        String busno, busOp, scode, ecode, ampf, amof, pmpf, pmof;
        int d;
        JSONObject jsonPlot;
        JSONArray jsonArr;

        String noDataStr = context.getString(R.string.strNoData);
        if (!inStr.equals(noDataStr)) {
            index = inStr.indexOf("\"value");
            inStr = inStr.substring(index);
            inStr = "{" + inStr;

            // Parse the string into a JSON object
            int arrLength = 0;
            try {
                jsonPlot = new JSONObject(inStr);
                jsonArr = jsonPlot.getJSONArray("value");
                arrLength = jsonArr.length();
                for (i = 0; i < arrLength; i++) {
                    // Get a JSONObject from the JSON array
                    JSONObject jsonEntry = jsonArr.getJSONObject(i);
                    // Extract the bus service information out from JSON string.
                    busno = jsonEntry.getString("ServiceNo");
                    busOp = jsonEntry.getString("Operator");
                    d = jsonEntry.getInt("Direction");
                    scode = jsonEntry.getString("OriginCode");
                    ecode = jsonEntry.getString("DestinationCode");
                    ampf = jsonEntry.getString("AM_Peak_Freq");
                    amof = jsonEntry.getString("AM_Offpeak_Freq");
                    pmpf = jsonEntry.getString("PM_Peak_Freq");
                    pmof = jsonEntry.getString("PM_Offpeak_Freq");

                    ContentValues cv = new ContentValues();
                    cv.put("BUSNO", busno);
                    cv.put("BUSOP", busOp);
                    cv.put("DIR", d);
                    cv.put("SCODE", scode);
                    cv.put("ECODE", ecode);
                    cv.put("AMPF", ampf);
                    cv.put("AMOF", amof);
                    cv.put("PMPF", pmpf);
                    cv.put("PMOF", pmof);

                    db.insert("BUSSERVICETAB", null, cv);
                }
                return arrLength;
            } catch (JSONException e) {
                e.printStackTrace();
                return arrLength;
            }
        }
        return 0;
    }

    /**
     * Maps the Load text to 0, 1 or 2 by comparing it with the strSeatsAvail, strStandAvail and
     * strStandLimited resources; any other text, including an empty string, gives -1.
     */
    private int parseLoad(String loadStr) {
        if (loadStr.equals(context.getString(R.string.strSeatsAvail))) {
            return 0;
        } else if (loadStr.equals(context.getString(R.string.strStandAvail))) {
            return 1;
        } else if (loadStr.equals(context.getString(R.string.strStandLimited))) {
            return 2;
        } else return -1;
    }

    /**
     * Same rules as parseLatitude, applied to the Longitude field.
     */
    private double parseLongitude(JSONObject jsonEntry) {
        try {
            String lngt = jsonEntry.getString("Longitude");
            if (lngt.equals("")) {
                return -1;
            } else {
                return Double.valueOf(lngt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Only the exact text "WAB" gives 1; anything else, including an empty string, gives -1.
     */
    private int parseFeature(String featureStr) {
        if (featureStr.equals("WAB")) {
            return 1;
        } else return -1;
    }

    /**
     * Maps the Type text to 0, 10 or 20 through the single-decker, double-decker and bendy
     * resources, and gives -1 for anything else.
     */
    private int parseBusType(String busTypeStr) {
        if (busTypeStr.equals(context.getString(R.string.strSingleDecker))) {
            return 0;
        } else if (busTypeStr.equals(context.getString(R.string.strDoubleDecker))) {
            return 10;
        } else if (busTypeStr.equals(context.getString(R.string.strBendy))) {
            return 20;
        } else return -1;
    }

    /**
     * Returns VisitNumber as an int, or -1 when it is blank or missing; non-numeric text makes
     * Integer.valueOf throw NumberFormatException.
     */
    private int parseVisitNumber(JSONObject jsonEntry) {
        try {
            String visitNum = jsonEntry.getString("VisitNumber");
            if (visitNum.equals("")) {
                return -1;
            } else {
                return Integer.valueOf(visitNum);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fetches live arrivals for one service at one stop and returns the first parsed Bus. It
     * returns null when no network is reported, when the fetch is interrupted or fails (buses
     * stays empty), or when the response holds no services.
     */
    Bus getBus(String busStopCode, String serviceNo) {

        NetworkChecker nwc = new NetworkChecker();
        boolean wifiAvail = nwc.isNetworkAvailable(context);
        ArrayList<Bus> buses = new ArrayList<>();
        if (wifiAvail) {
            try {
                // get() waits for the fetch to finish, so the caller's thread is held until the
                // response arrives or the task fails.
                String busArrStr = new HttpFetchTask().execute(
                        context.getString(R.string.strDataMallBusArrivalV2URL) +
                                "?BusStopCode=" + busStopCode + "&ServiceNo=" + serviceNo,
                        mAPIKey, "15000").get();
                buses = parseBusServices(busArrStr);
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        } else {
            return null;
        }
        if (buses.size() == 0) {
            return null;
        }
        return buses.get(0);
    }

    /**
     * Refreshes the timings of the given buses for one stop and returns the same Bus objects in
     * input order. Services missing from the live response get three placeholder entries chosen
     * from the stored first and last bus times. Returns null when no network is reported or when
     * the fetch fails.
     */
    ArrayList<Bus> getBusArrivals(String busStopCode, ArrayList<Bus> buses) {

        NetworkChecker nwc = new NetworkChecker();
        boolean wifiAvail = nwc.isNetworkAvailable(context);
        if (wifiAvail) {
            try {
                String busArrStr = new HttpFetchTask().execute(
                        context.getString(R.string.strDataMallBusArrivalV2URL) +
                                "?BusStopCode=" + busStopCode,
                        mAPIKey, "15000").get();
                // One request covers every service at the stop, so each bus is then looked up by
                // number in this map.
                ConcurrentHashMap<String, ArrayList<BusArrival>> arrivalsByBusNo = parseArrivals(busArrStr);

                SQLiteDatabase db;
                ArrayList<Bus> busesResults = new ArrayList<>();
                for (Bus bus : buses) {
                    // The existing arrivals are cleared before the lookup. Every bus gets a new
                    // list through setTimings below, so the cleared list is never returned.
                    bus.getTimings().clear();
                    String busNo = bus.getBusNo();
                    // A null here means the live response had no entry for this bus number.
                    ArrayList<BusArrival> arrivals = arrivalsByBusNo.get(busNo);

                    // Buses without live arrival data
                    if (arrivals == null) {
                        /**
                         * Get first and last bus information
                         */
                        SgBusDatabase busDatabaseHelper = new SgBusDatabase(context);
                        db = busDatabaseHelper.getReadableDatabase();
                        // Only the first matching row is read; LIKE makes the bus number match
                        // without regard to ASCII case, and a "%" or "_" in it would act as a
                        // wildcard.
                        Cursor cursor = db.query("BUSROUTETAB",
                                new String[]{"_id", "BUSNO", "CODE", "WDF", "WDL", "SATF", "SATL", "SUNF", "SUNL"},
                                "BUSNO LIKE ? AND CODE = ?",
                                new String[]{busNo, busStopCode}, null, null, null);
                        // On an empty result moveToFirst returns false, and the getCount check
                        // below keeps the column reads away from that case.
                        cursor.moveToFirst();

                        /**
                         * Time handler
                         */
                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.UK);
                        // HHmm read as an int turns 14:05 into 1405 and 01:30 into 130, so times
                        // compare as plain numbers.
                        int currMilTime = Integer.parseInt(sdf.format(date));
                        // With Locale.UK, the "E" pattern yields short English day names such as
                        // "Sat", which the switch below compares against.
                        String currDay = new SimpleDateFormat("E", Locale.UK).format(date);

                        // Translate 00:00-02:00 to 24:00-26:00, easier to handle
                        if (currMilTime >= 0 && currMilTime <= 200) {
                            currMilTime += 2400;
                        }

                        // Only Saturday, Sunday and Monday get their own case; other days keep -1
                        // and use the weekday columns through the default branch.
                        int currDayInt = -1;
                        // These defaults contain no digits, so without a schedule row both ints
                        // below keep 1 and 0, which the shift turns into 2401 and 2400, an empty
                        // range that selects the not-in-operation text.
                        String firstTimeStr = "-";
                        String lastTimeStr = "=";

                        if (cursor != null && cursor.getCount() > 0) {
                            // Set Day of week in to int
                            switch (currDay) {
                                case "Sat":
                                    currDayInt = 0;
                                    break;
                                case "Sun":
                                    currDayInt = 1;
                                    break;
                                case "Mon":
                                    currDayInt = 2;
                                    break;
                            }
                            // After midnight the previous day's schedule applies
                            switch (currDayInt) {
                                // A Saturday time of 2400 or more (00:00 to 02:00 after the shift)
                                // uses the weekday columns of the night before; likewise, Sunday
                                // falls back to Saturday and Monday to Sunday.
                                case 0:
                                    if (currMilTime >= 2400) {
                                        firstTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("WDF"));
                                        lastTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("WDL"));
                                    } else {
                                        firstTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SATF"));
                                        lastTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SATL"));
                                    }
                                    break;
                                case 1:
                                    if (currMilTime >= 2400) {
                                        firstTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SATF"));
                                        lastTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SATL"));
                                    } else {
                                        firstTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SUNF"));
                                        lastTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SUNL"));
                                    }
                                    break;
                                case 2:
                                    if (currMilTime >= 2400) {
                                        firstTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SUNF"));
                                        lastTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("SUNL"));
                                    } else {
                                        firstTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("WDF"));
                                        lastTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("WDL"));
                                    }
                                    break;
                                default:
                                    firstTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("WDF"));
                                    lastTimeStr = cursor.getString(cursor.getColumnIndexOrThrow("WDL"));
                                    break;
                            }
                        }

                        int firstTimeInt = 1;
                        int lastTimeInt = 0;
                        // Only all-digit schedule strings are parsed, so any other stored text
                        // leaves the defaults in place.
                        if (firstTimeStr != null && lastTimeStr != null && firstTimeStr.matches("\\d+")) {
                            firstTimeInt = Integer.parseInt(firstTimeStr);
                        }
                        if (lastTimeStr != null && firstTimeStr != null && lastTimeStr.matches("\\d+")) {
                            lastTimeInt = Integer.parseInt(lastTimeStr);
                        }
                        // Times up to 0200 move past 2400 like the current time; for example, a
                        // last bus at 0030 becomes 2430, so at 00:15 (2415) a service from 0600
                        // still counts as operating.
                        if (firstTimeInt >= 0 && firstTimeInt <= 200) {
                            firstTimeInt += 2400;
                        }
                        if (lastTimeInt >= 0 && lastTimeInt <= 200) {
                            lastTimeInt += 2400;
                        }

                        BusArrival arrival;
                        // During bus operational hours
                        if (currMilTime >= firstTimeInt && currMilTime <= lastTimeInt) {
                            // In operating hours the entries read strNo, strEst and strAvail;
                            // outside them they read strNot, strIn and strOp, and in both cases
                            // the fifth argument is 0 and every other number is -1.
                            arrivals = new ArrayList<>();
                            arrival = new BusArrival(context.getString(R.string.strNo),
                                    -1, -1, -1, 0, -1, -1, -1, -1);
                            arrivals.add(arrival);
                            arrival = new BusArrival(context.getString(R.string.strEst),
                                    -1, -1, -1, 0, -1, -1, -1, -1);
                            arrivals.add(arrival);
                            arrival = new BusArrival(context.getString(R.string.strAvail),
                                    -1, -1, -1, 0, -1, -1, -1, -1);
                        } else {
                            arrivals = new ArrayList<>();
                            arrival = new BusArrival(context.getString(R.string.strNot),
                                    -1, -1, -1, 0, -1, -1, -1, -1);
                            arrivals.add(arrival);
                            arrival = new BusArrival(context.getString(R.string.strIn),
                                    -1, -1, -1, 0, -1, -1, -1, -1);
                            arrivals.add(arrival);
                            arrival = new BusArrival(context.getString(R.string.strOp),
                                    -1, -1, -1, 0, -1, -1, -1, -1);
                        }

                        arrivals.add(arrival);
                        // The cursor and database are closed here, inside the loop, so each bus
                        // without live data opens its own helper.
                        if (cursor != null) cursor.close();
                        db.close();
                    }
                    // Buses found in the live map get the parsed list, and the others get the
                    // placeholders built above.
                    bus.setTimings(arrivals);
                    busesResults.add(bus);
                }
                return busesResults;
            } catch (InterruptedException | ExecutionException | AssertionError e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Rebuilds the local stop, route and service tables from the paged API, one table after
     * another, and then prunes route rows without a matching service. Each table is emptied before
     * it is refilled, so an interrupted or failed fetch leaves the tables cleared so far empty or
     * partly filled. The database handle is closed at the end or in the catch.
     */
    void updateAllData() {

        NetworkChecker nwc = new NetworkChecker();
        boolean wifiAvail = nwc.isNetworkAvailable(context);
        SQLiteDatabase db = null;
        if (wifiAvail) {
            try {
                SgBusDatabase busDatabaseHelper = new SgBusDatabase(context);
                db = busDatabaseHelper.getWritableDatabase();

                // Updating bus stop information into database
                db.delete("BUSSTOPTAB", null, null);
                // The handle from the line above is closed before a new helper and handle are
                // opened.
                db.close();
                busDatabaseHelper = new SgBusDatabase(context);
                db = busDatabaseHelper.getWritableDatabase();
                String responseStr = new HttpFetchTask().execute(
                        context.getString(R.string.strDataMallBusStopURL), mAPIKey, "15000").get();
                int arrLength, skipNo = 0;
                // Paging: skipNo adds up the lengths of all pages so far; with pages of 500, 500
                // and 120 rows the next requests use skip 500, 1000 and 1120, and the loop ends
                // once a page yields 0 (the no-data text, an empty array or a parse failure before
                // the array is read).
                arrLength = insertBusStops(db, responseStr);
                while (arrLength > 0) {
                    skipNo += arrLength;
                    responseStr = new HttpFetchTask().execute(
                            context.getString(R.string.strDataMallBusStopURL) + "?$skip=" + skipNo, mAPIKey, "15000").get();
                    arrLength = insertBusStops(db, responseStr);
                }
                Log.d("--------> Bus Stop", "Completed");

                // Updating bus route information into database
                db.delete("BUSROUTETAB", null, null);
                responseStr = new HttpFetchTask().execute(
                        context.getString(R.string.strDataMallBusRouteURL), mAPIKey, "15000").get();
                skipNo = 0;
                arrLength = insertBusRoutes(db, responseStr);
                while (arrLength > 0) {
                    skipNo += arrLength;
                    responseStr = new HttpFetchTask().execute(
                            context.getString(R.string.strDataMallBusRouteURL) + "?$skip=" + skipNo, mAPIKey, "15000").get();
                    arrLength = insertBusRoutes(db, responseStr);
                }
                Log.d("--------> Bus Route", "Completed");

                // Updating bus service information into database
                db.delete("BUSSERVICETAB", null, null);
                responseStr = new HttpFetchTask().execute(
                        context.getString(R.string.strDataMallBusServiceURL), mAPIKey, "15000").get();
                skipNo = 0;
                arrLength = insertBusServices(db, responseStr);
                while (arrLength > 0) {
                    skipNo += arrLength;
                    responseStr = new HttpFetchTask().execute(
                            context.getString(R.string.strDataMallBusServiceURL) + "?$skip=" + skipNo, mAPIKey, "15000").get();
                    arrLength = insertBusServices(db, responseStr);
                }
                Log.d("--------> Bus Service", "Completed");

                // Pruning: distinct BUSNO values are collected from both tables, and every route
                // bus number missing from the services is deleted from BUSROUTETAB.
                Cursor cursor = null;
                try {
                    cursor = db.query("BUSROUTETAB", new String[]{"_id", "BUSNO"},
                            null, null,
                            null, null, null);
                    cursor.moveToFirst();
                    String pathName;
                    ArrayList<String> routeList = new ArrayList<>();
                    // The count check keeps the do-while from reading an empty table; the loop
                    // reads a row, advances, and stops once the cursor passes the last row.
                    if (cursor.getCount() > 0) {
                        do {
                            pathName = cursor.getString(cursor.getColumnIndexOrThrow("BUSNO"));
                            if (!routeList.contains(pathName)) {
                                routeList.add(pathName);
                            }
                            cursor.moveToNext();
                        } while (!cursor.isAfterLast());
                    }
                    // The route cursor is closed before the variable is reused for the service
                    // query.
                    cursor.close();
                    cursor = db.query("BUSSERVICETAB", new String[]{"_id", "BUSNO"},
                            null, null,
                            null, null, null);
                    cursor.moveToFirst();
                    ArrayList<String> serviceList = new ArrayList<>();
                    if (cursor.getCount() > 0) {
                        do {
                            pathName = cursor.getString(cursor.getColumnIndexOrThrow("BUSNO"));
                            if (!serviceList.contains(pathName)) {
                                serviceList.add(pathName);
                            }
                            cursor.moveToNext();
                        } while (!cursor.isAfterLast());
                    }

                    for (String path : routeList) {
                        if (!serviceList.contains(path)) {
                            Log.d("---> ", path + " not in service list");
                            // The delete uses an exact "=" match, unlike the LIKE lookup in
                            // getBusArrivals.
                            db.delete("BUSROUTETAB", "BUSNO = ?", new String[]{path});
                        }
                    }
                    cursor.close();
                } catch (CursorIndexOutOfBoundsException e) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    e.printStackTrace();
                }
                db.close();

            } catch (InterruptedException | ExecutionException e) {
                // db is null if opening failed, and may already be closed if the failure came
                // after the first close, so both are checked before closing.
                if (db != null && db.isOpen()) {
                    db.close();
                }
                e.printStackTrace();
            }
        }
    }
}
