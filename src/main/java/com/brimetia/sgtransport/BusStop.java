/*
 * Holds one stop's code, road, description, position and the buses serving it, and flattens them
 * into a Parcel and back. The Parcel constructor and writeToParcel must list the fields in the
 * same order, because a Parcel carries no names. The bus list is written with writeTypedList and
 * read back through Bus.CREATOR.
 */
package com.brimetia.sgtransport;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bus stop with the buses serving it. Serializable as well, because the favourites are saved with
 * an ObjectOutputStream.
 */
class BusStop implements Parcelable, Serializable {
    private String code, roadName, description;
    private double latitude, longitude;
    /**
     * The list is stored as passed, not copied, and getBuses hands out that same reference, so
     * anyone changing the list or its Bus objects changes this stop.
     */
    private ArrayList<Bus> buses;

    BusStop(String code, String roadName, String description, double latitude, double longitude, ArrayList<Bus> buses) {
        this.code = code;
        this.roadName = roadName;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
        this.buses = buses;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    BusStop(Parcel in) {
        code = in.readString();
        roadName = in.readString();
        description = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // createTypedArrayList builds a fresh list of new Bus objects, so a stop read from a
        // parcel shares nothing with the stop that wrote it.
        buses = in.createTypedArrayList(Bus.CREATOR);
    }

    String getCode() {
        return code;
    }

    String getRoadName() {
        return roadName;
    }

    String getDescription() {
        return description;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    ArrayList<Bus> getBuses() {
        return buses;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeString(roadName);
        dest.writeString(description);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeTypedList(buses);
    }

    public static final Parcelable.Creator<BusStop> CREATOR = new Parcelable.Creator<BusStop>() {
        @Override
        public BusStop createFromParcel(Parcel in) {
            return new BusStop(in);
        }

        @Override
        public BusStop[] newArray(int size) {
            return new BusStop[size];
        }
    };
}
