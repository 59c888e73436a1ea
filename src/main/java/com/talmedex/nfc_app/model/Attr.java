/*
 * Holds a boolean flag and a username, and flattens them into an Android Parcel so they can travel
 * in Intents or Bundles.
 */
package com.talmedex.nfc_app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Attr implements Parcelable {

    /**
     * is write mode NFC
     */
    private boolean iswrite;

    /**
     * domain user ID name @domain
     */
    private String username;

    public boolean isIswrite() {
        return iswrite;
    }

    public void setIswrite(boolean iswrite) {
        this.iswrite = iswrite;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is sent as a one-element boolean array, written before the username. The Parcel
        // constructor reads in this same order, so both sides must change together.
        boolean bools[] = new boolean[1];
        Arrays.fill(bools, false);
        bools[0] = this.iswrite;
        dest.writeBooleanArray(bools);
        dest.writeString(username);
    }

    public static final Creator<Attr> CREATOR = new Creator<Attr>() {
        @Override
        public Attr createFromParcel(Parcel in) {
            return new Attr(in);
        }

        @Override
        public Attr[] newArray(int size) {
            return new Attr[size];
        }
    };

    /**
     * Private, so instances rebuilt from a parcel are only created through CREATOR.
     */
    private Attr(Parcel in) {
        boolean bools[] = new boolean[1];
        in.readBooleanArray(bools);
        this.iswrite = bools[0];
        this.username = in.readString();
    }
}
