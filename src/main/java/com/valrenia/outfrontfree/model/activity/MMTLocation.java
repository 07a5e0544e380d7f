/*
 * Holds one location sample: its times, position, raw and smoothed elevation, distance, speed and
 * direction. It copies itself through a Parcel as one array of nine doubles.
 */
package com.valrenia.outfrontfree.model.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class MMTLocation implements Parcelable {
    public double timestamp;
    public double activity_time;
    public double lat = 0;
    public double lng = 0;
    public double detected_ele = 0;
    public double smoothed_ele = 0;
    public double distance = 0;
    public double speed = 0;
    public double direction = 0;


    /**
     * smoothed_ele stays 0 until MMTActivity.addLocation sets it; -999 for lat and lng marks a
     * sample with no position.
     */
    public MMTLocation(double ts, double at, double lat, double lng, double ele){
        this.timestamp = ts;
        this.activity_time = at;
        this.lat = lat;
        this.lng = lng;
        detected_ele = ele;
    }

    //Parcelable

    private MMTLocation(Parcel in){
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // readFromParcel reads these nine values back in this order, so changing one side alone
        // assigns values to the wrong fields.
        double[] doubleData = new double[] {timestamp, activity_time, lat, lng, detected_ele, smoothed_ele, distance, speed, direction };
        dest.writeDoubleArray(doubleData);
    }

    private void readFromParcel(Parcel in) {

        // Must be 9 to match the length of the written array.
        double[] doubleData = new double[9];
        in.readDoubleArray(doubleData);
        this.timestamp = doubleData[0];
        this.activity_time = doubleData[1];
        this.lat = doubleData[2];
        this.lng = doubleData[3];
        this.detected_ele = doubleData[4];
        this.smoothed_ele = doubleData[5];
        this.distance = doubleData[6];
        this.speed = doubleData[7];
        this.direction = doubleData[8];

    }

    public static final Parcelable.Creator<MMTLocation> CREATOR = new Parcelable.Creator<MMTLocation>() {
        @Override
        public MMTLocation createFromParcel(Parcel source) {
            return new MMTLocation(source);
        }

        @Override
        public MMTLocation[] newArray(int size) {
            return new MMTLocation[size];
        }
    };

}
