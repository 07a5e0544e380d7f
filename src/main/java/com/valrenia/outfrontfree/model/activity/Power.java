/*
 * Holds one power sample with its pedal balance, torque and smoothness figures as eight doubles
 * and carries it across Parcel boundaries. writeToParcel packs them into one array in constructor
 * order. CREATOR's private constructor unpacks that array through readFromParcel, so the two sides
 * must agree on count and order.
 */
package com.valrenia.outfrontfree.model.activity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One power sample with its pedal metrics, parcelled as an eight-double array.
 */
public class Power implements Parcelable {
    /**
     * All eight values are doubles, the balance and percentages included, so they can travel as a
     * single array.
     */
    public double timestamp;
    public double activity_time;
    public double pwr;
    public double left_right_balance;
    public double left_torque_effectiveness;
    public double right_torque_effectiveness;
    public double left_pedal_smoothness;
    public double right_pedal_smoothness;

    public Power(double timestamp, double activity_time, double pwr, double left_right_balance,
                 double left_torque_effectiveness, double right_torque_effectiveness,
                 double left_pedal_smoothness, double right_pedal_smoothness) {
        this.timestamp = timestamp;
        this.activity_time = activity_time;
        this.pwr = pwr;
        this.left_right_balance = left_right_balance;
        this.left_torque_effectiveness = left_torque_effectiveness;
        this.right_torque_effectiveness = right_torque_effectiveness;
        this.left_pedal_smoothness = left_pedal_smoothness;
        this.right_pedal_smoothness = right_pedal_smoothness;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the constructor; readFromParcel reads the same eight.
        dest.writeDoubleArray(new double[] { this.timestamp, this.activity_time, this.pwr,
                this.left_right_balance, this.left_torque_effectiveness, this.right_torque_effectiveness,
                this.left_pedal_smoothness, this.right_pedal_smoothness });
    }

    public static final Parcelable.Creator<Power> CREATOR = new Parcelable.Creator<Power>() {
        public Power createFromParcel(Parcel in) {
            return new Power(in);
        }

        public Power[] newArray(int size) {
            return new Power[size];
        }
    };

    /**
     * Only CREATOR uses this; every field is left to readFromParcel.
     */
    private Power(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The length must be exactly 8, as written by writeToParcel, because readDoubleArray
        // throws when lengths differ. A new field needs a new slot on both sides, or every later
        // value shifts.
        double[] data = new double[8];

        in.readDoubleArray(data);
        this.timestamp = data[0];
        this.activity_time = data[1];
        this.pwr = data[2];
        this.left_right_balance = data[3];
        this.left_torque_effectiveness = data[4];
        this.right_torque_effectiveness = data[5];
        this.left_pedal_smoothness = data[6];
        this.right_pedal_smoothness = data[7];
    }
}
