/*
 * Holds a member's name, avatar url and id for list rows and carries them across Parcel
 * boundaries. writeToParcel and the private Parcel constructor use the same sequence: name,
 * avatar_url, member_id.
 */
package com.valrenia.outfrontfree.model.member;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A member as shown in liker, follower and following lists. Negative ids and names starting with
 * "__" mark placeholder rows.
 */
public class Member implements Parcelable {
    public String name;
    public String avatar_url;
    public int member_id;

    public Member(String name, String avatar_url, int member_id) {
        this.name = name;
        this.avatar_url = avatar_url;
        this.member_id = member_id;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(this.name);
        dest.writeString(this.avatar_url);
        dest.writeInt(this.member_id);
    }

    public static final Parcelable.Creator<Member> CREATOR = new Parcelable.Creator<Member>() {
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    /**
     * Swapping the two string reads would silently put the avatar url into name, because both have
     * the same type.
     */
    private Member(Parcel in) {
        this.name = in.readString();
        this.avatar_url = in.readString();
        this.member_id = in.readInt();
    }
}
