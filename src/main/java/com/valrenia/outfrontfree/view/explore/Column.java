/*
 * Carries the description of one Explore list between screens as a Parcelable. Each constructor
 * fills only the fields its kind of column uses and leaves the rest null or 0. All six fields are
 * always written and read back in one fixed order, so null fields survive the round trip.
 */
package com.valrenia.outfrontfree.view.explore;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A list the Explore screen can show, passed to it as the "__column" extra. The type says what
 * kind ("special", "user", "tag", "country", "single_activity", ...). A user column has a name and
 * an id but no value; id 0 means the logged-in member and -1 that only the name is known.
 */
public class Column implements Parcelable {
    public String type;
    public String value;
    public String name;
    public int id;
    public String avatar;
    public String code;

    public Column(String type) {
        this.type = type;
    }

    public Column(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public Column(String type, String value, String code) {
        this.type = type;
        this.value = value;
        this.code = code;
    }

    /**
     * Used for user columns; value stays null.
     */
    public Column(String type, String name, int id, String avatar) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.avatar = avatar;
    }

    public int describeContents() {
        // None of the fields is a file descriptor.
        return 0;
    }

    /**
     * Writing or reading any field out of step would shift every later field, for example the id
     * would be read from a string's slot.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(this.type);
        dest.writeString(this.value);
        dest.writeString(this.name);
        dest.writeInt(this.id);
        dest.writeString(this.avatar);
        dest.writeString(this.code);
    }

    /**
     * Android looks this field up by name to rebuild a Column from an Intent extra.
     */
    public static final Parcelable.Creator<Column> CREATOR = new Parcelable.Creator<Column>() {
        public Column createFromParcel(Parcel in) {
            return new Column(in);
        }

        public Column[] newArray(int size) {
            return new Column[size];
        }
    };

    private Column(Parcel in) {
        this.type = in.readString();
        this.value = in.readString();
        this.name = in.readString();
        this.id = in.readInt();
        this.avatar = in.readString();
        this.code = in.readString();
    }
}
