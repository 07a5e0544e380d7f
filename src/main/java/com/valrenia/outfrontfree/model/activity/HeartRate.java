/*
 * Holds one heart-rate sample as three doubles and carries it across Parcel boundaries. CREATOR
 * calls the private Parcel constructor, which fills the fields through readFromParcel, so
 * writeToParcel and readFromParcel must use the same three-element order.
 */
package com.valrenia.outfrontfree.model.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One heart-rate sample, parcelled as a three-double array.
 */
public class HeartRate implements Parcelable {
    public double timestamp;
    public double activity_time;
    public double hr;

    public HeartRate(double timestamp,double activity_time,double hr) {
        this.timestamp = timestamp;
        this.activity_time = activity_time;
        this.hr = hr;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order is timestamp, activity_time, hr, as readFromParcel reads them.
        dest.writeDoubleArray(new double[] { this.timestamp, this.activity_time, this.hr });
    }

    public static final Parcelable.Creator<HeartRate> CREATOR = new Parcelable.Creator<HeartRate>() {
        public HeartRate createFromParcel(Parcel in) {
            return new HeartRate(in);
        }

        public HeartRate[] newArray(int size) {
            return new HeartRate[size];
        }
    };

    /**
     * Only CREATOR uses this; every field is left to readFromParcel.
     */
    private HeartRate(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The length must be exactly 3, the length writeToParcel writes, because readDoubleArray
        // throws on a length mismatch; adding a field means changing both sides.
        double[] data = new double[3];

        in.readDoubleArray(data);
        this.timestamp = data[0];
        this.activity_time = data[1];
        this.hr = data[2];
    }
}
