package com.brimetia.sgtransport;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One expected arrival of a bus: the text shown (minutes, strArr or a placeholder word) and the
 * live details, each -1 when unknown. load is 0 to 2 and type 0, 10 or 20, the two parts that
 * AppConfig.getLoadIcon sums; feature 1 is a wheelchair accessible bus.
 */
class BusArrival implements Parcelable, Serializable {
    /**
     * Field order here is not the parcel order. The Parcel constructor and writeToParcel must both
     * keep this order: timing, load, latitude, longitude, visitNumber, feature, originCode,
     * destCode, type.
     */
    private String timing;
    private int load, visitNumber, feature, originCode, destCode, type;
    private double latitude, longitude;

    BusArrival(String timing, int load, double latitude, double longitude, int visitNumber, int feature,
               int originCode, int destCode, int type) {
        this.timing = timing;
        this.load = load;
        this.latitude = latitude;
        this.longitude = longitude;
        this.visitNumber = visitNumber;
        this.feature = feature;
        this.originCode = originCode;
        this.destCode = destCode;
        this.type = type;
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    BusArrival(Parcel in) {
        // Java evaluates arguments left to right, so these reads follow the constructor's
        // parameter order.
        this(in.readString(), in.readInt(), in.readDouble(), in.readDouble(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt());
    }

    String getTiming() {
        return timing;
    }

    int getLoadLevel() {
        return load;
    }

    int getBusType() {
        return type;
    }

    int getWab() {
        return feature;
    }

    double getLatitude() {
        return latitude;
    }

    double getLongitude() {
        return longitude;
    }

    int getOriginCode() {
        return originCode;
    }

    int getDestCode() {
        return destCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read at the same place in the Parcel constructor.
        dest.writeString(timing);
        dest.writeInt(load);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(visitNumber);
        dest.writeInt(feature);
        dest.writeInt(originCode);
        dest.writeInt(destCode);
        dest.writeInt(type);
    }

    /**
     * Android finds the creator by the name CREATOR, so it must stay public and static.
     */
    public static final Parcelable.Creator<BusArrival> CREATOR = new Parcelable.Creator<BusArrival>() {
        @Override
        public BusArrival createFromParcel(Parcel in) {
            return new BusArrival(in);
        }

        @Override
        public BusArrival[] newArray(int size) {
            return new BusArrival[size];
        }
    };
}
