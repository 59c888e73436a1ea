/*
 * Describes one beacon and can be passed between Android components as a Parcelable. It is built
 * field by field or from a MinewBeacon scan result. The configured range is kept as a string and
 * read back as a float through getRange. realRange holds a separately measured distance, which
 * getDisplayRange prefers once it is set. getPrimaryKey joins the factory name and the minor value
 * into an identifying string.
 */
package com.talmedex.nfc_app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.melrelix.beaconset.MinewBeacon;

public class BeaconModel implements Parcelable {

    public static final String DEFAULT_RANGE = "20";

    private String name_set; // name set
    private String name_default; // name be set from factory
    private String key;
    private String uuid;
    private boolean selected;

    private String major;
    private String minor;
    private String macAddress;
    private boolean isRegist;
    /**
     * Stored as text and parsed by getRange, so any value set here must parse as a float or be
     * null or empty.
     */
    private String range = DEFAULT_RANGE; // distance
    private boolean isRangeGood;

    /**
     * The value -1 means no measured distance yet, and getDisplayRange treats any negative value
     * the same way.
     */
    private float realRange = -1;

    public BeaconModel(){

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side alone would
     * shift every later value. realRange is not read here, so a restored model keeps its -1
     * initializer.
     */
    protected BeaconModel(Parcel in) {
        name_set = in.readString();
        key = in.readString();
        uuid = in.readString();
        selected = in.readByte() != 0;
        major = in.readString();
        range = in.readString();
        isRangeGood = in.readByte() != 0;
        name_default = in.readString();
        minor = in.readString();
        macAddress = in.readString();
        isRegist = in.readByte() != 0;
    }

    public static final Creator<BeaconModel> CREATOR = new Creator<BeaconModel>() {
        @Override
        public BeaconModel createFromParcel(Parcel in) {
            return new BeaconModel(in);
        }

        @Override
        public BeaconModel[] newArray(int size) {
            return new BeaconModel[size];
        }
    };

    public float getRealRange() {
        return realRange;
    }

    /**
     * Falls back to the configured range when nothing has been measured. With realRange -1 and
     * range "20" it returns 20.0; with realRange 3.5 it returns 3.5.
     */
    public float getDisplayRange(){
        float realRange = getRealRange();
        if (realRange < 0) {
            realRange = getRange();
        }
        return realRange;
    }

    public void setRealRange(float realRange) {
        this.realRange = realRange;
    }

    public boolean isRangeGood() {
        return isRangeGood;
    }

    public void setRangeGood(boolean rangeGood) {
        isRangeGood = rangeGood;
    }

    /**
     * Returns 0 for null or empty text. Other text goes through Float.valueOf, which throws
     * NumberFormatException for non-numeric text such as "abc".
     */
    public float getRange() {

        if (this.range == null || (this.range != null && TextUtils.isEmpty(this.range))){
            return 0;
        }
        return Float.valueOf(this.range);
    }

    /**
     * Stores the float's string form, so 5 becomes "5.0", which getRange parses back to 5.0.
     */
    public void setRange(float range) {
        this.range = String.valueOf(range);
    }
    public void setRange(String range) {
        this.range = range;
    }

    /**
     * The key field is left unset.
     */
    public BeaconModel(String nameSet, String namedef, boolean select, String major, String minor, String macAddress, boolean isRegist, float range, String uuid){
        this.name_set = nameSet;
        this.name_default = namedef;
        this.selected = select;
        this.major = major;
        this.minor = minor;
        this.macAddress = macAddress;
        this.isRegist = isRegist;
        this.range = String.valueOf(range);
        this.uuid = uuid;
    }

    /**
     * Starts with an empty set name, unselected and unregistered. The range takes the beacon's
     * distance as text, and key stays null.
     */
    public BeaconModel(MinewBeacon beacon) {
        name_set = "";
        name_default = beacon.getName();
        selected = false;

        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.macAddress = beacon.getMacAddress();
        isRegist = false;
        this.range = String.valueOf(beacon.getDistance());
        this.uuid = beacon.getUuid();
    }

    public String getName_default() {
        return name_default;
    }

    public void setName_default(String name_default) {
        this.name_default = name_default;
    }

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Joins the default name and minor with an underscore, so name "B1" and minor "7" give "B1_7".
     * A null part appears as the text "null".
     */
    public String getPrimaryKey(){
        return getName_default() + "_" + getMinor();
    }
    public boolean isRegist() {
        return isRegist;
    }

    public void setRegist(boolean regist) {
        isRegist = regist;
    }

    public String getName_set() {
        return name_set;
    }

    public void setName_set(String name_set) {
        this.name_set = name_set;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as single bytes, 1 for true and 0 for false, in the order the Parcel
     * constructor expects.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name_set);
        dest.writeString(key);
        dest.writeString(uuid);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(major);
        dest.writeString(range);
        dest.writeByte((byte) (isRangeGood ? 1 : 0));
        dest.writeString(name_default);
        dest.writeString(minor);
        dest.writeString(macAddress);
        dest.writeByte((byte) (isRegist ? 1 : 0));
    }
}
