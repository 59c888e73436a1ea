/*
 * Wraps a success flag, an Attr object and a list of Row records, and parcels all three so the
 * whole response can be passed between Android components. writeToParcel writes the flag as a
 * one-element boolean array, then the Attr, then the rows as a typed list. The private constructor
 * reads them back in that same order, using Row.CREATOR to rebuild each row.
 */
package com.talmedex.nfc_app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

public class TimeCardRespond implements Parcelable{
    private boolean success;
    private Attr attr;
    /**
     * Starts as an empty list so the Parcel constructor has a list for readTypedList to fill;
     * setRows replaces the reference rather than copying.
     */
    private ArrayList<Row> rows = new ArrayList<Row>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Attr getAttr() {
        return attr;
    }

    public void setAttr(Attr attr) {
        this.attr = attr;
    }

    public ArrayList<Row> getRows() {
        return rows;
    }

    public void setRows(ArrayList<Row> rows) {
        this.rows = rows;
    }

    // Parcel
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        boolean[] flags_ = new boolean[1];
        Arrays.fill(flags_, false);
        flags_[0]= success ;
        parcel.writeBooleanArray(flags_);
        parcel.writeParcelable(attr, flags);
        parcel.writeTypedList(rows);
    }

    public static final Parcelable.Creator<TimeCardRespond> CREATOR = new Parcelable.Creator<TimeCardRespond>(){
        @Override
        public TimeCardRespond createFromParcel(Parcel parcel) {
            return new TimeCardRespond(parcel);
        }

        @Override
        public TimeCardRespond[] newArray(int size) {
            return new TimeCardRespond[size];
        }
    };

    /**
     * Reads in write order; Attr's class loader lets readParcelable find the Attr class.
     */
    private TimeCardRespond(Parcel parcel){
        boolean[] flags = new boolean[1];
        parcel.readBooleanArray(flags);
        this.success = flags[0];
        this.attr = parcel.readParcelable(Attr.class.getClassLoader());
        // readTypedList fills the existing rows list, turning each entry into a Row through
        // Row.CREATOR.
        parcel.readTypedList(rows, Row.CREATOR);
    }
}
