package com.brimetia.sgtransport;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One stop of a bus route: its number along the route, distance in km, stop code, description and
 * the six first and last bus times (weekdays, Saturday, Sunday). A row that stands for no stop has
 * "-" as its code. A note, such as "not serving", is shown after the description.
 */
class BusRouteEntry implements Parcelable {
    /**
     * note starts empty rather than null because getDescription and getAvailability use it without
     * a null check.
     */
    private String stopNo, km, busStopCode, description, note = "";
    private ArrayList<String> times;

    BusRouteEntry(String stopNo, String km, String busStopCode, String description, ArrayList<String> times) {
        this.stopNo = stopNo;
        this.km = km;
        this.busStopCode = busStopCode;
        this.description = description;
        this.times = times;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    BusRouteEntry(Parcel in) {
        // note is not a constructor argument. It is read after the others, matching its last place
        // in writeToParcel.
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.createStringArrayList());
        note = in.readString();
    }

    String getStopNo() {
        return stopNo;
    }

    String getKm() {
        return km;
    }

    String getBusStopCode() {
        return busStopCode;
    }

    String getDescription() {
        // For example, description "Opp Blk 1" with note "not serving" gives "Opp Blk 1 (not
        // serving)".
        return note.isEmpty() ? description : description + " (" + note + ")";
    }

    ArrayList<String> getTimes() {
        // Returns the stored list, not a copy, so changes made through it show in this entry.
        return times;
    }

    void setNote(String note) {
        this.note = note;
    }

    /**
     * "-" for a row that stands for no stop; otherwise the note, empty when there is none.
     */
    String getAvailability() {
        // A "-" code wins over any note.
        return busStopCode.equals("-") ? "-" : note;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stopNo);
        dest.writeString(km);
        dest.writeString(busStopCode);
        dest.writeString(description);
        dest.writeStringList(times);
        dest.writeString(note);
    }

    public static final Parcelable.Creator<BusRouteEntry> CREATOR = new Parcelable.Creator<BusRouteEntry>() {
        @Override
        public BusRouteEntry createFromParcel(Parcel in) {
            return new BusRouteEntry(in);
        }

        @Override
        public BusRouteEntry[] newArray(int size) {
            return new BusRouteEntry[size];
        }
    };
}
