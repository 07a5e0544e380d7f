/*
 * Holds one cadence sample (timestamp, elapsed activity time and cadence value) and lets Android
 * pass it in a Parcel as a single array of three doubles.
 */
package com.valrenia.outfrontfree.model.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class Cadence implements Parcelable {
    public double timestamp;
    public double activity_time;
    public double cad;

    public Cadence(double timestamp,double activity_time,double cad) {
        this.timestamp = timestamp;
        this.activity_time = activity_time;
        this.cad = cad;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel: timestamp, then activity_time, then cad.
        dest.writeDoubleArray(new double[] { this.timestamp, this.activity_time, this.cad });
    }

    public static final Parcelable.Creator<Cadence> CREATOR = new Parcelable.Creator<Cadence>() {
        public Cadence createFromParcel(Parcel in) {
            return new Cadence(in);
        }

        public Cadence[] newArray(int size) {
            return new Cadence[size];
        }
    };

    private Cadence(Parcel in) {
        this.cad = 0.0;
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // readDoubleArray needs a target of the same length as the written array, so this size
        // must stay 3 while writeToParcel writes three values.
        double[] data = new double[3];

        in.readDoubleArray(data);
        this.timestamp = data[0];
        this.activity_time = data[1];
        this.cad = data[2];
    }
}
