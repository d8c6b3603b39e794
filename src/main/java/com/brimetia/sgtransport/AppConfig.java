/*
 * Shared app settings and state live in static fields here, and static helpers read bus stops,
 * routes and services from the local SQLite database, compute distances and map search radii, pick
 * load icons and fetch the time from an NTP server. Each helper that reads the database from a
 * Context opens its own readable handle through getDatabase, walks one or more cursors into model
 * objects such as BusStop, Bus, BusRouteEntry and BusRouteInfo, and closes the handle before
 * returning. getRoutesForStop and loadRouteStops instead take a handle that is already open and
 * leave closing it to their caller. syncNtpTime fills ntpTime, and computeTimeOffset must run
 * after it to turn that string into timeOffsetSeconds.
 */
package com.brimetia.sgtransport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Every member is static, so a value written here by one caller is seen by every other caller in
 * the same process.
 */
class AppConfig {
    static boolean isNetworkAvailable;
    static float mapZoomRadius;
    static boolean isRefreshing = false;
    static String apiKeyTk;
    static int lastUpdateIndex = 0;
    static int busStopFilter = 0;
    static String apiKeyTs;
    static boolean isTimeSynced = false;
    static String ntpTime = null; //NTP time of day, used to compute the time offset
    static int timeOffsetSeconds; //NTP time minus local time, in seconds
    static int retryCount = 0;
    /**
     * Milliseconds that syncNtpTime waits for an NTP reply; 45000 is 45 seconds.
     */
    static int timeoutMillis = 45000;
    static boolean lowLocationAccuracy, autoRefresh, favDoNotShow;
    static int refreshInterval, themeStyle, accentColour, favOrder;
    static float density;

    /**
     * Scans every row of BUSSTOPTAB and keeps each stop whose great-circle distance from (latit,
     * longi) is at most radius, so radius is in kilometres, the unit haversineKm returns. Results
     * keep cursor order, not distance order, and each kept stop gets its bus list from
     * getRoutesForStop on the same open handle. An empty table gives an empty list rather than
     * null.
     */
    static ArrayList<BusStop> getNearbyStops(Context context, double latit, double longi, float radius) {
        double distance;
        double startLat, startLong, endLat, endLong;
        String busStopCode, roadName = "", description = "";
        ArrayList<Bus> buses;
        startLat = latit;
        startLong = longi;
        ArrayList<BusStop> bStopList = new ArrayList<>();
        SQLiteDatabase myRef = getDatabase(context);
        Cursor bsCursor = myRef.query("BUSSTOPTAB",
                new String[] {"_id","CODE","ROADNAME","DESCRIPTION","LAT","LNG"},
                null,null,null,null,null);
        if (bsCursor != null && bsCursor.getCount() > 0) {
            bsCursor.moveToFirst();
            do {
                endLat = bsCursor.getDouble(bsCursor.getColumnIndexOrThrow("LAT"));
                endLong = bsCursor.getDouble(bsCursor.getColumnIndexOrThrow("LNG"));

                // Example: a stop 0.01 degrees of latitude north of the start is about 1.11 km
                // away, so it is kept for a radius of 1.5 and dropped for a radius of 1.
                distance = haversineKm(startLat,startLong,endLat,endLong);
                if (distance <= radius) {//nearby stops
                    busStopCode = bsCursor.getString(bsCursor.getColumnIndexOrThrow("CODE"));
                    roadName = bsCursor.getString(bsCursor.getColumnIndexOrThrow("ROADNAME"));
                    description = bsCursor.getString(bsCursor.getColumnIndexOrThrow("DESCRIPTION"));
                    //retrieve buses list from new bus stop code
                    buses = getRoutesForStop(myRef, busStopCode);
                    //add stop to arraylist
                    bStopList.add(new BusStop(busStopCode, roadName, description, endLat, endLong, buses));
                }
                bsCursor.moveToNext();
            } while (!bsCursor.isAfterLast());
            bsCursor.close();
        } else if(bsCursor!=null) bsCursor.close();
        // Closed only after the loop, because getRoutesForStop reuses this handle for every kept
        // stop.
        myRef.close();
        return bStopList;
    }

    /**
     * Looks up one stop by its exact code; if several rows share the code only the first is used,
     * and an unknown code returns null.
     */
    static BusStop getStopByCode(Context context, String busStopNo) {
        BusStop bStop = null;
        double endLat, endLong;
        String roadName = "", description = "";
        SQLiteDatabase myRef = getDatabase(context);
        Cursor busStopCursor = myRef.query("BUSSTOPTAB",
                new String[] {"_id","CODE","ROADNAME","DESCRIPTION","LAT","LNG"},
                "CODE = ?", new String[] {busStopNo},null,null,null);

        if (busStopCursor != null && busStopCursor.getCount() > 0) {
            busStopCursor.moveToFirst();
            roadName = busStopCursor.getString(busStopCursor.getColumnIndexOrThrow("ROADNAME"));
            description = busStopCursor.getString(busStopCursor.getColumnIndexOrThrow("DESCRIPTION"));
            endLat = busStopCursor.getDouble(busStopCursor.getColumnIndexOrThrow("LAT"));
            endLong = busStopCursor.getDouble(busStopCursor.getColumnIndexOrThrow("LNG"));

            //get buses for stop
            ArrayList<Bus> busList = getRoutesForStop(myRef,busStopNo);

            bStop = new BusStop(busStopNo,roadName,description,endLat,endLong,busList);
        }
        if(busStopCursor!=null) busStopCursor.close();
        myRef.close();

        return bStop;
    }

    /**
     * Collects the distinct bus numbers that serve a stop, in first-seen cursor order, each paired
     * with placeholder arrivals. The caller owns db and must close it; only this method's own
     * cursor is closed here. A stop with no route rows yields an empty list.
     */
    static ArrayList<Bus> getRoutesForStop(SQLiteDatabase db, String bSCode) {
        ArrayList<Bus> busList = new ArrayList<>();
        ArrayList<String> busNoList = new ArrayList<>();
        Cursor busRouteCursor = db.query("BUSROUTETAB",new String[] {"_id","BUSNO","CODE"},
                "CODE = ?", new String[] {bSCode},null,null,null);
        busRouteCursor.moveToFirst();
        if (busRouteCursor.getCount() > 0 ) {
            ArrayList<BusArrival> baList = new ArrayList<>();
            // Every Bus built below receives this same list of three placeholder arrivals until
            // its timings are replaced.
            baList.add(new BusArrival("NA",-1,0,0,0,-1,-1,-1,-1));
            baList.add(new BusArrival("NA",-1,0,0,0,-1,-1,-1,-1));
            baList.add(new BusArrival("NA",-1,0,0,0,-1,-1,-1,-1));
            //check for distinct bus number
            String bsNo;
            busRouteCursor.moveToFirst();
            do{
                bsNo = busRouteCursor.getString(busRouteCursor.getColumnIndexOrThrow("BUSNO"));
                // Several route rows may name the same bus at one stop; busNoList keeps only the
                // first, so the list holds each bus number once.
                if (!busNoList.contains(bsNo)) {
                    busList.add(new Bus(bsNo,baList));
                    busNoList.add(bsNo);
                }
                busRouteCursor.moveToNext();
            } while (!busRouteCursor.isAfterLast());
        }
        busRouteCursor.close();
        return busList;
    }

    /**
     * Builds two stop lists for one bus: slot 0 from rows with DIR 1 and slot 1 from rows with DIR
     * 2, each in cursor order. For each row it copies STOPNO, DIST as text, CODE and six time
     * columns, then looks up that stop's description with one more query. The caller owns myRef
     * and closes it.
     */
    static ArrayList<BusRouteEntry>[] loadRouteStops(SQLiteDatabase myRef, String busNo) {
        // Java cannot create an array of a generic type directly, so a raw ArrayList array is
        // made; both slots start as null.
        ArrayList<BusRouteEntry>[] bslist = new ArrayList[2];
        bslist[0] = bslist[1] = null;

        String floor, lastfloor, satFloor, satlastfloor, sunFloor, sunlastfloor, description;
        String busStopCode, distance, stopNo;

        //for each dir separately
        Cursor stopsCursor = myRef.query(
                "BUSROUTETAB", new String[]{
                        "_id", "BUSNO", "DIR", "STOPNO", "CODE", "DIST",
                        "WDF", "WDL", "SATF", "SATL", "SUNF", "SUNL"
                },
                "BUSNO LIKE ? AND DIR = ?", new String[]{busNo, "1"}, null, null, null);//1

        // The query above uses BUSNO LIKE ?: with no % or _ in busNo it matches the whole value,
        // and SQLite's LIKE ignores case for ASCII letters.
        if (stopsCursor != null && stopsCursor.getCount() > 0) {
            stopsCursor.moveToFirst();
            ArrayList<String> bsTimeList;
            ArrayList<BusRouteEntry> routeList = new ArrayList<>();
            Cursor routeCursor;
            do {
                stopNo = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("STOPNO"));
                // DIST is read as a float and turned into text, so a stored 3.2 becomes "3.2" and
                // a stored 0 becomes "0.0".
                distance = String.valueOf(stopsCursor.getFloat(stopsCursor.getColumnIndexOrThrow("DIST")));
                busStopCode = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("CODE"));

                //add time entries
                bsTimeList = new ArrayList<>();
                floor = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("WDF"));
                lastfloor = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("WDL"));
                satFloor = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("SATF"));
                satlastfloor = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("SATL"));
                sunFloor = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("SUNF"));
                sunlastfloor = stopsCursor.getString(stopsCursor.getColumnIndexOrThrow("SUNL"));
                // The six times go in the fixed order WDF, WDL, SATF, SATL, SUNF, SUNL; the
                // fallback below also builds six entries.
                bsTimeList.add(floor);
                bsTimeList.add(lastfloor);
                bsTimeList.add(satFloor);
                bsTimeList.add(satlastfloor);
                bsTimeList.add(sunFloor);
                bsTimeList.add(sunlastfloor);

                //get bus stop description
                routeCursor = myRef.query("BUSSTOPTAB", new String[]{"_id", "CODE", "DESCRIPTION"},
                        "CODE = ?", new String[]{busStopCode}, null, null, null);
                // A code that is missing from BUSSTOPTAB gets the description "-", so one bad row
                // does not stop the whole list.
                if (routeCursor != null && routeCursor.getCount() > 0) {
                    routeCursor.moveToFirst();
                    description = routeCursor.getString(routeCursor.getColumnIndexOrThrow("DESCRIPTION"));
                } else description = "-";
                if (routeCursor != null) routeCursor.close();
                //add entry to arraylist
                routeList.add(new BusRouteEntry(stopNo, distance, busStopCode, description, bsTimeList));
                stopsCursor.moveToNext();
            } while (!stopsCursor.isAfterLast());
            bslist[0] = routeList;
            stopsCursor.close();
        } else {
            ArrayList<BusRouteEntry> bList = new ArrayList<>();
            ArrayList<String> bsTList = new ArrayList<>();
            bsTList.add("-");bsTList.add("-");bsTList.add("-");bsTList.add("-");bsTList.add("-");bsTList.add("-");
            BusRouteEntry bRouteEnt = new BusRouteEntry("-","-","-","Data seem to be corrupted",bsTList);
            bList.add(bRouteEnt);
            bslist[0] = bList;

            //return with time "-" when failed
            ArrayList<BusRouteEntry> bList2 = new ArrayList<>();
            BusRouteEntry bRouteEnt2 = new BusRouteEntry("-","-","-","Data seem to be corrupted",bsTList);
            bList2.add(bRouteEnt2);
            bslist[1] = bList2;
        }
        // This pass repeats the first for DIR 2. When DIR 1 rows exist but DIR 2 rows do not, slot
        // 1 stays null, so callers must allow for a missing second direction.
        Cursor busRouteCursor2 = myRef.query(
                "BUSROUTETAB", new String[]{
                        "_id", "BUSNO", "DIR", "STOPNO", "CODE", "DIST",
                        "WDF", "WDL", "SATF", "SATL", "SUNF", "SUNL"
                },
                "BUSNO LIKE ? AND DIR = ?", new String[]{busNo, "2"}, null, null, null);//2

        if (busRouteCursor2 != null && busRouteCursor2.getCount() > 0) {
            busRouteCursor2.moveToFirst();
            ArrayList<String> bsTimeList;
            ArrayList<BusRouteEntry> routeList2 = new ArrayList<>();
            Cursor routeCursor;
            do {
                stopNo = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("STOPNO"));
                distance = String.valueOf(busRouteCursor2.getFloat(busRouteCursor2.getColumnIndexOrThrow("DIST")));
                busStopCode = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("CODE"));

                //add time entries
                bsTimeList = new ArrayList<>();
                floor = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("WDF"));
                lastfloor = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("WDL"));
                satFloor = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("SATF"));
                satlastfloor = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("SATL"));
                sunFloor = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("SUNF"));
                sunlastfloor = busRouteCursor2.getString(busRouteCursor2.getColumnIndexOrThrow("SUNL"));
                bsTimeList.add(floor);
                bsTimeList.add(lastfloor);
                bsTimeList.add(satFloor);
                bsTimeList.add(satlastfloor);
                bsTimeList.add(sunFloor);
                bsTimeList.add(sunlastfloor);

                //get bus stop description
                routeCursor = myRef.query("BUSSTOPTAB", new String[]{"_id", "CODE", "DESCRIPTION"},
                        "CODE = ?", new String[]{busStopCode}, null, null, null);
                if (routeCursor != null && routeCursor.getCount() > 0) {
                    routeCursor.moveToFirst();
                    description = routeCursor.getString(routeCursor.getColumnIndexOrThrow("DESCRIPTION"));
                } else description = "-";
                if (routeCursor != null) routeCursor.close();
                //add entry to arraylist
                routeList2.add(new BusRouteEntry(stopNo, distance, busStopCode, description, bsTimeList));
                busRouteCursor2.moveToNext();
            } while (!busRouteCursor2.isAfterLast());

            bslist[1] = routeList2;
            busRouteCursor2.close();
        }
        if (busRouteCursor2 != null) busRouteCursor2.close();
        return bslist;
    }

    /**
     * Opens the database, delegates to loadRouteStops and closes the handle; the lists returned
     * are built in memory and stay usable after the close.
     */
    static ArrayList<BusRouteEntry>[] getRouteStops(Context context, String busNo) {
        ArrayList<BusRouteEntry>[] bslist;

        SQLiteDatabase myRef = getDatabase(context);
        bslist = loadRouteStops(myRef, busNo);
        myRef.close();

        return bslist;
    }

    /**
     * Reads the BUSSERVICETAB rows of a bus and turns them into info rows for BusRouteInfo; a
     * single row marks the service as a loop. DIR must be 1 or 2, since DIR - 1 indexes the
     * two-slot arrays and any other value throws ArrayIndexOutOfBoundsException.
     */
    static BusRouteInfo getServiceInfo(Context context, String busNo) {
        String busOp = "";
        String firstStop = "", lastStop = "";
        boolean isLoop = false;
        ArrayList<String>[] times = new ArrayList[2];
        String[] stopDesc = new String[2];
        SQLiteDatabase myRef = getDatabase(context);

        //get service info details of bus
        Cursor busServiceCursor = myRef.query(
                "BUSSERVICETAB", new String[]{
                        "_id", "BUSNO", "BUSOP", "DIR", "SCODE", "ECODE",
                        "AMPF", "AMOF", "PMPF", "PMOF"
                },
                "BUSNO LIKE ?", new String[]{busNo}, null, null, null);
        if(busServiceCursor!=null && busServiceCursor.getCount()>0) {
            if(busServiceCursor.getCount()==1) isLoop = true;
            busServiceCursor.moveToFirst();
            int dir;

            do {
                dir = busServiceCursor.getInt(busServiceCursor.getColumnIndexOrThrow("DIR"))-1;
                if (dir == 0) {
                    // Operator and start code come from the DIR 1 row; lastStop is the start code
                    // of the DIR 2 row, where the opposite direction begins.
                    busOp = busServiceCursor.getString(busServiceCursor.getColumnIndexOrThrow("BUSOP"));
                    firstStop = busServiceCursor.getString(busServiceCursor.getColumnIndexOrThrow("SCODE"));
                } else lastStop = busServiceCursor.getString(busServiceCursor.getColumnIndexOrThrow("SCODE"));
                times[dir] = new ArrayList<>();
                // Four times per direction, in the order AMPF, AMOF, PMPF, PMOF.
                times[dir].add(busServiceCursor.getString(busServiceCursor.getColumnIndexOrThrow("AMPF")));
                times[dir].add(busServiceCursor.getString(busServiceCursor.getColumnIndexOrThrow("AMOF")));
                times[dir].add(busServiceCursor.getString(busServiceCursor.getColumnIndexOrThrow("PMPF")));
                times[dir].add(busServiceCursor.getString(busServiceCursor.getColumnIndexOrThrow("PMOF")));
                busServiceCursor.moveToNext();
            } while(!busServiceCursor.isAfterLast());
            busServiceCursor.close();
        } else {
            // An unknown bus gets "-" for the operator, both stop codes and all eight times, and
            // isLoop stays false.
            times[0] = new ArrayList<>();
            times[0].add("-");times[0].add("-");times[0].add("-");times[0].add("-");
            times[1] = new ArrayList<>();
            times[1].add("-");times[1].add("-");times[1].add("-");times[1].add("-");
            firstStop = lastStop = busOp = "-";
        }

        Cursor stopCursor = myRef.query(
                "BUSSTOPTAB", new String[]{
                        "_id", "CODE", "DESCRIPTION"
                },
                "CODE = ? OR CODE = ?", new String[]{firstStop,lastStop}, null, null, null);
        // Both codes are fetched in one query, and each row goes to slot 0 if its CODE equals
        // firstStop, else to slot 1. For a loop whose one row has DIR 1, lastStop keeps its
        // initial value and only slot 0 is filled.
        if (stopCursor != null && stopCursor.getCount() > 0) {
            stopCursor.moveToFirst();
            int dir;
            do {
                dir = stopCursor.getString(stopCursor.getColumnIndexOrThrow("CODE")).equals(firstStop) ? 0:1;
                stopDesc[dir] = stopCursor.getString(stopCursor.getColumnIndexOrThrow("DESCRIPTION"));
                stopCursor.moveToNext();
            } while(!stopCursor.isAfterLast());
            stopCursor.close();
        } else stopDesc[0] = "-";
        if(stopCursor!=null) stopCursor.close();
        myRef.close();

        //build the info rows for each direction
        String s0 = context.getString(R.string.strLoopService);

        // Each direction's row is: start description, end description or the loop label, a heading
        // line, then the four times. For a loop, slot 0 is [start, loop label, loop label, times]
        // and slot 1 is null; otherwise slot 1 mirrors slot 0 with the two ends swapped and a
        // heading built from R.string.strTowards plus the other end.
        ArrayList<String>[] infos = new ArrayList[2];
        infos[0] = new ArrayList<>();
        infos[0].add(stopDesc[0]);
        if (isLoop) {
            infos[0].add(s0);
        } else {
            infos[0].add(stopDesc[1]);
            s0 = context.getString(R.string.strTowards) + stopDesc[1];
        }
        infos[0].add(s0);
        if(times[0]!=null) infos[0].addAll(times[0]);

        infos[1] = new ArrayList<>();
        if(!isLoop) {
            infos[1].add(stopDesc[1]);
            infos[1].add(stopDesc[0]);
            String s1 = context.getString(R.string.strTowards) + stopDesc[0];
            infos[1].add(s1);
            if(times[1]!=null) infos[1].addAll(times[1]);
        } else infos[1] = null;

        BusRouteInfo brInfo = new BusRouteInfo(busNo,busOp,isLoop, infos);
        return brInfo;
    }


    /**
     * Substring search: the term is wrapped as %road% and matched against ROADNAME or DESCRIPTION,
     * so a % or _ in the input also acts as a wildcard. Each hit gets its bus list from
     * getRoutesForStop. Returns null, not an empty list, when nothing matches.
     */
    static ArrayList<BusStop> searchStopsByRoad(Context context, String road) {
        ArrayList<BusStop> stopList = new ArrayList<>();
        String query = "%"+road+"%";

        SQLiteDatabase myRef = getDatabase(context);
        Cursor busStopCursor = myRef.query("BUSSTOPTAB",
                new String[]{"_id", "CODE", "ROADNAME", "DESCRIPTION", "LAT", "LNG"},
                "ROADNAME LIKE ? OR DESCRIPTION LIKE ?",
                new String[]{query,query}, null, null, null);
        if (busStopCursor != null && busStopCursor.getCount() > 0) {
            busStopCursor.moveToFirst();
            double latit, longi;
            ArrayList<Bus> buses;
            String stopno, roadname, description;

            do {
                latit = busStopCursor.getDouble(busStopCursor.getColumnIndexOrThrow("LAT"));
                longi = busStopCursor.getDouble(busStopCursor.getColumnIndexOrThrow("LNG"));
                stopno = busStopCursor.getString(busStopCursor.getColumnIndexOrThrow("CODE"));
                roadname = busStopCursor.getString(busStopCursor.getColumnIndexOrThrow("ROADNAME"));
                description = busStopCursor.getString(busStopCursor.getColumnIndexOrThrow("DESCRIPTION"));

                buses = getRoutesForStop(myRef,stopno);

                stopList.add(new BusStop(stopno, roadname, description, latit, longi, buses));
                busStopCursor.moveToNext();
            } while (!busStopCursor.isAfterLast());
            busStopCursor.close();
            // This branch closes the database and returns early, so the close further down runs
            // only when nothing matched.
            myRef.close();
            return stopList;
        } else if (busStopCursor != null) busStopCursor.close();
        myRef.close();

        return null;
    }

    /**
     * True when at least one BUSSERVICETAB row has a BUSNO that matches busNo under LIKE.
     */
    static boolean hasBusService(Context context, String busNo) {
        boolean hasBusService = false;

        //get service info details of bus
        SQLiteDatabase myRef = getDatabase(context);
        Cursor busServiceCursor = myRef.query(
                "BUSSERVICETAB", new String[]{
                        "_id", "BUSNO"
                },
                "BUSNO LIKE ?", new String[]{busNo}, null, null, null);
        if(busServiceCursor!=null && busServiceCursor.getCount()>0) {
            hasBusService = true; busServiceCursor.close();
        }
        if (busServiceCursor!=null) busServiceCursor.close();
        myRef.close();

        return hasBusService;
    }

    /**
     * Loads both direction lists for busNo and works out which direction and list position to show
     * for stop bsCode. With one route row for the stop, direction is that row's DIR - 1 and pos is
     * the stop's index in that list. With two rows the stop lies on the route twice: the direction
     * is kept only if its list starts at bsCode, otherwise it flips, and pos stays 0. No matching
     * row leaves direction 0 and pos 0; three or more rows keep the first row's direction with pos
     * 0.
     */
    static BusRouteLoadResult getRouteSelection(Context context, String bsCode, String busNo) {
        int direction = 0, pos = 0;
        ArrayList<BusRouteEntry>[] routeSelection = new ArrayList[2];
        routeSelection[0] = routeSelection[1] = null;

        SQLiteDatabase myRef = getDatabase(context);

        ArrayList<BusRouteEntry>[] bslist = loadRouteStops(myRef, busNo);

        //Load selected route stop and position
        Cursor busRouteCursor = myRef.query("BUSROUTETAB",
                new String[]{"_id", "BUSNO", "DIR", "CODE"},
                "BUSNO LIKE ? AND CODE = ?", new String[]{busNo, bsCode}, null, null, null);
        if (busRouteCursor!=null && busRouteCursor.getCount() > 0) {
            busRouteCursor.moveToFirst();
            direction = busRouteCursor.getInt(busRouteCursor.getColumnIndexOrThrow("DIR")) - 1;
            // Example: if bsCode is the third entry of bslist[direction], pos becomes 2; a code
            // not found in the list leaves pos at 0.
            if (busRouteCursor.getCount()==1) for (int i = 0; i < bslist[direction].size(); i++) {
                if (bslist[direction].get(i).getBusStopCode().equals(bsCode)) {
                    pos = i; break;
                }
            } else if (busRouteCursor.getCount()==2) {
                // Example: the first row has DIR 2, giving direction 1, but bslist[1] does not
                // begin at bsCode, so direction becomes 0.
                if (!bslist[direction].get(0).getBusStopCode().equals(bsCode)) direction = direction==1 ? 0:1;
            }
        } else Log.d("---> BusRouteEntry ", "Error! Bus stop not found for Bus Route display!");

        if(busRouteCursor!=null) busRouteCursor.close();
        myRef.close();

        routeSelection = bslist;
        return new BusRouteLoadResult(routeSelection, direction, pos);

    }

    /**
     * Picks a drawable from the sum load + feature: the sum's tens digit selects the single,
     * double or bendy family and its units digit green, amber or red. Example: load 1 with feature
     * 10 gives 11, load_double_amber. Any other sum, such as 3 or 13, returns null.
     */
    static Drawable getLoadIcon(int load, int feature, Context context) {
        Drawable loadIcon = null;
        int iconR;
        switch (load+feature) {
            case 0: iconR = R.drawable.load_single_green; break;
            case 1: iconR = R.drawable.load_single_amber; break;
            case 2: iconR = R.drawable.load_single_red; break;
            case 10: iconR = R.drawable.load_double_green; break;
            case 11: iconR = R.drawable.load_double_amber; break;
            case 12: iconR = R.drawable.load_double_red; break;
            case 20: iconR = R.drawable.load_bendy_green; break;
            case 21: iconR = R.drawable.load_bendy_amber; break;
            case 22: iconR = R.drawable.load_bendy_red; break;
            default: iconR = -1; break;//should not be used
        }
        if(iconR!=-1) loadIcon = android.support.v4.content.ContextCompat.getDrawable(context, iconR);

        return loadIcon;
    }

    /**
     * Only the feature value 1 has an icon, bus_feature_wab; every other value returns null.
     */
    static Drawable getBusFeatureIcon(int feature, Context context) {
        Drawable featureIcon = null;
        if(feature==1)
            featureIcon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.bus_feature_wab);
        return featureIcon;
    }

    //great-circle distance in km between two coordinates
    static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        // R is the mean Earth radius in kilometres, so the result is in kilometres.
        double R = 6371;
        double dLat = Math.toRadians((lat2 - lat1));
        double dLon = Math.toRadians((lon2 - lon1));
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // c is the central angle in radians; for points 0.01 degrees of latitude apart c is about
        // 0.000175, and R * c is about 1.11 km.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Turns the visible map bounds into a search radius in km, or -1 when the view is too wide.
     * The larger of the latitude and longitude spans in degrees is multiplied by 111.19493 km per
     * degree, which is 6371 x pi / 180. Spans above 1.5 km return -1; shorter ones are divided by
     * 1.8. Example: a 0.01 degree span is 1.112 km and returns about 0.618, while a 0.02 degree
     * span is 2.224 km and returns -1.
     */
    static float getSearchRadius(LatLngBounds lnBound) {
        LatLng northeast = lnBound.northeast;
        LatLng southwest = lnBound.southwest;

        double diffLat = northeast.latitude - southwest.latitude;
        double diffLng = northeast.longitude - southwest.longitude;
        double diff = Math.max(Math.abs(diffLat),Math.abs(diffLng));
        double factor = 111.19493103027344;
        float radius = (float)(diff*factor);
        Log.d("--------------> RADIUS", ""+radius);
        if (radius>1.5f) return -1f;
        else return radius/1.8f;
    }

    /**
     * Each call makes a new SgBusDatabase helper and returns a readable database that the caller
     * must close.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        SgBusDatabase mySQLStmt2 = new SgBusDatabase(context);
        return mySQLStmt2.getReadableDatabase();
    }

    /**
     * Blocks the calling thread for the DNS lookup and the UDP round trip, so on Android it has to
     * run off the main thread.
     */
    public static final void syncNtpTime()  {
        // Cleared first so that any failure leaves ntpTime null, which computeTimeOffset turns
        // into an offset of zero.
        ntpTime = null;
        org.apache.commons.net.ntp.NTPUDPClient timeClient = new org.apache.commons.net.ntp.NTPUDPClient();
        // A reply that does not come within timeoutMillis ends the wait with an IOException.
        timeClient.setDefaultTimeout(timeoutMillis);
        try {
            InetAddress timeServer = InetAddress.getByName("0.pool.ntp.org");
            long millis = timeClient.getTime(timeServer).getReturnTime();
            // Formatted as HH:mm:ss in the device's default time zone, the same format
            // computeTimeOffset parses.
            ntpTime = (new SimpleDateFormat("HH:mm:ss", Locale.CHINA)).format(millis);
            Log.d("---> Time ", ntpTime + " " + new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()));
        } catch (IOException ex) {
            // An unknown host or a missed reply is only logged, and ntpTime stays null.
            ex.printStackTrace();
        } finally {
            // Runs after success and failure alike, releasing the client's UDP socket.
            timeClient.close();
        }
    }

    /**
     * Takes the difference between ntpTime and the current local time of day in seconds and stores
     * it in timeOffsetSeconds; without an ntpTime the offset is zero. Both strings must be
     * HH:mm:ss, as syncNtpTime writes them.
     */
    static void computeTimeOffset() {
        int ntpSec = 0;
        if (ntpTime!=null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
            String localTime = dateFormat.format(new Date());
            String[] hrminsec = localTime.split(":");
            int hraL = Integer.parseInt(hrminsec[0]);
            int minL = Integer.parseInt(hrminsec[1]);
            int secL = Integer.parseInt(hrminsec[2]);
            String[] hrminsecN = ntpTime.split(":");
            int hraN = Integer.parseInt(hrminsecN[0]);
            int minN = Integer.parseInt(hrminsecN[1]);
            int secN = Integer.parseInt(hrminsecN[2]);
            // Example: NTP 00:00:05 against local 23:59:55 gives -82800 - 3540 - 50 = -86390,
            // which is below -43200, so 86400 is added and the offset is +10 seconds.
            ntpSec = (hraN-hraL)*3600 + (minN-minL)*60 + (secN-secL);
            // The two times may lie either side of midnight.
            if (ntpSec > 43200) ntpSec -= 86400;
            else if (ntpSec < -43200) ntpSec += 86400;
        }
        timeOffsetSeconds = ntpSec;

    }
}
