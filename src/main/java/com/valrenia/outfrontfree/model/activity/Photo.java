/*
 * Holds a photo's server id and coordinates in public fields; it has no behaviour and is not
 * parcelable.
 */
package com.valrenia.outfrontfree.model.activity;

/**
 * A photo of an activity: its server id and where it was taken (lat 0 means no position).
 */
public class Photo {
    public int _id;
    public double lat;
    public double lng;

    public Photo(int id, double lat, double lng) {
        this._id = id;
        this.lat = lat;
        this.lng = lng;
    }
}
