/*
 * Describes one GPS location entry and can be passed between Android components as a Parcelable.
 * It holds a current and a previous LatLng, an integer range, a name, a marker id, and flags for a
 * moved position and for selection. writeToParcel and the Parcel constructor must keep the same
 * field order. copy produces a new instance that shares the same LatLng objects.
 */
package com.talmedex.nfc_app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class GPSModel implements Parcelable {

    private String type;

    public static final String TYPE_CIRCLE = "circle";
    /**
     * Marks an entry whose position was moved; ListGPSModel.getListGpsChangedLocation collects the
     * entries that have it set.
     */
    private boolean isChangeLocation;
    private String idMarker;
    /**
     * Public and read directly by ListGPSModel, which uses it to pick the entries considered for
     * deletion.
     */
    public boolean isChecked;
    private LatLng latlgn;
    private LatLng oldLatLgn;
    private double rangeCurrent;
    private int range;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Fields come back in write order. type is not in the parcel, so a restored model has a null
     * type. The LatLng values need their class loader because writeValue stores them as
     * Parcelables.
     */
    protected GPSModel(Parcel in) {
        isChangeLocation = in.readByte() != 0;
        idMarker = in.readString();
        latlgn = (LatLng) in.readValue(LatLng.class.getClassLoader());
        oldLatLgn = (LatLng) in.readValue(LatLng.class.getClassLoader());
        range = in.readInt();
        name = in.readString();
        isChecked = in.readByte() != 0;
        rangeCurrent = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isChangeLocation ? 1 : 0));
        dest.writeString(idMarker);
        dest.writeValue(latlgn);
        dest.writeValue(oldLatLgn);
        dest.writeInt(range);
        dest.writeString(name);
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeDouble(rangeCurrent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public GPSModel() {

    }

    public double getRangeCurrent() {
        return rangeCurrent;
    }

    public void setRangeCurrent(double rangeCurrent) {
        this.rangeCurrent = rangeCurrent;
    }

    public LatLng getOldLatLgn() {
        return oldLatLgn;
    }

    public void setOldLatLgn(LatLng oldLatLgn) {
        this.oldLatLgn = oldLatLgn;
    }

    public boolean isChangeLocation() {
        return isChangeLocation;
    }

    public void setChangeLocation(boolean changeLocation) {
        isChangeLocation = changeLocation;
    }

    public String getIdMarker() {
        return idMarker;
    }

    public void setIdMarker(String idMarker) {
        this.idMarker = idMarker;
    }

    private String name;

    public LatLng getLatlgn() {
        return latlgn;
    }

    public void setLatlgn(LatLng latlgn) {
        this.latlgn = latlgn;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Copies fields by assignment, so both models share the same LatLng and String objects. type
     * and rangeCurrent are not copied and stay null and 0.0.
     */
    public GPSModel copy() {
        GPSModel model = new GPSModel();
        model.isChangeLocation = isChangeLocation;
        model.setIdMarker(idMarker);
        model.setLatlgn(latlgn);
        model.setOldLatLgn(oldLatLgn);
        model.setRange(range);
        model.setName(name);
        model.isChecked = isChecked;
        return model;
    }

    public static final Parcelable.Creator<GPSModel> CREATOR = new Parcelable.Creator<GPSModel>() {
        @Override
        public GPSModel createFromParcel(Parcel in) {
            return new GPSModel(in);
        }

        @Override
        public GPSModel[] newArray(int size) {
            return new GPSModel[size];
        }
    };
}
