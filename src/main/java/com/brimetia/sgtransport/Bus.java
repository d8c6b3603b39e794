/*
 * Holds a bus number and its list of BusArrival timings, and can pass between Android components
 * as a Parcelable or be written with Java serialization.
 */
package com.brimetia.sgtransport;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

class Bus implements Parcelable, Serializable {
    private ArrayList<BusArrival> timings;
    private String busNo;

    /**
     * Reads in the same order that writeToParcel writes: number first, then the typed list built
     * with BusArrival.CREATOR; the two orders must change together.
     */
    Bus(Parcel in) {
        busNo = in.readString();
        timings = in.createTypedArrayList(BusArrival.CREATOR);
    }

    Bus(String busNo, ArrayList<BusArrival> timings) {
        this.busNo = busNo;
        this.timings = timings;
    }

    String getBusNo() {
        return busNo;
    }
    void setTimings(ArrayList<BusArrival> timings) {
        this.timings = timings;
    }
    ArrayList<BusArrival> getTimings() {
        return timings;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(busNo);
        dest.writeTypedList(timings);
    }

    /**
     * The framework calls createFromParcel and newArray, which forward to fromParcel and
     * newBusArray.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Bus fromParcel(Parcel in) {
            return new Bus(in);
        }
        public Bus[] newBusArray(int size) {
            return new Bus[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return fromParcel(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newBusArray(size);
        }
    };
}
