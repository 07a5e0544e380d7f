/*
 * Holds one comment on an activity and carries it across Parcel boundaries. writeToParcel and the
 * private Parcel constructor handle the six fields in one fixed sequence: author, avatar, author
 * id, text, timestamp, activity id. A change to either side must be mirrored on the other.
 */
package com.valrenia.outfrontfree.model.comment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on an activity.
 */
public class Comment implements Parcelable {
    public String author;
    public String author_avatar;
    public int author_id;
    public String comment;
    public long timestamp;
    public int activity_id;

    public Comment(String author, String author_avatar, int author_id, String comment, long timestamp, int activity_id) {
        this.author = author;
        this.author_avatar = author_avatar;
        this.author_id = author_id;
        this.comment = comment;
        this.timestamp = timestamp;
        this.activity_id = activity_id;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(this.author);
        dest.writeString(this.author_avatar);
        dest.writeInt(this.author_id);
        dest.writeString(this.comment);
        // timestamp goes out as a long and must come back with readLong; a size mismatch here
        // would shift activity_id and corrupt it.
        dest.writeLong(this.timestamp);
        dest.writeInt(this.activity_id);
    }

    public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

    /**
     * Used only by CREATOR; the reads must match the writes one for one, string for string and int
     * for int.
     */
    private Comment(Parcel in) {
        this.author = in.readString();
        this.author_avatar = in.readString();
        this.author_id = in.readInt();
        this.comment = in.readString();
        this.timestamp = in.readLong();
        this.activity_id = in.readInt();
    }
}
