/*
 * Holds one record of text fields and boolean flags and hands it between Android components as a
 * Parcelable. The hour and minute getters return an empty string for null values and for values
 * containing "false", and the punch-in and punch-out methods join hour and minute with a colon.
 * writeToParcel writes the strings in a fixed order and then packs the eight booleans into one
 * array. The private Parcel constructor, reached through CREATOR, reads them back in exactly that
 * order, so the two lists must change together.
 */
package com.talmedex.nfc_app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class Row implements Parcelable{
	private String admin_memo;
	private String approval;
	private String approval_name;
	private String check_type;
	private String cn;
	private String ehour;
	private String emin;
	private String end_ip;
	private String etc;
	private boolean hwork;
	private String hwork_name;
	private boolean is_end;
	private boolean is_etc;
	private boolean is_holiday;
	private boolean is_memo;
	private boolean is_start;
	private boolean is_work;
	private String memo;
	private String name;
	private boolean out_opt;
	private String out_name;
	private String shour;
	private String smin;
	private String tpseq;
	private String userid;
	private String start_ip;
    private String gubun;

    public String getGubun() {
        return gubun;
    }

    public void setGubun(String gubun) {
        this.gubun = gubun;
    }

    public String getAdmin_memo() {
        return admin_memo;
    }

    public void setAdmin_memo(String admin_memo) {
        this.admin_memo = admin_memo;
    }

    public String getApproval() {
        return approval;
    }

    public void setApproval(String approval) {
        this.approval = approval;
    }

    public String getApproval_name() {
        return approval_name;
    }

    public void setApproval_name(String approval_name) {
        this.approval_name = approval_name;
    }

    public String getCheck_type() {
        return check_type;
    }

    public void setCheck_type(String check_type) {
        this.check_type = check_type;
    }

    public String getCn() {
        return cn;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    /**
     * Returns "" for null and for any value containing "false", so the caller never sees null
     * here; e.g. "false" gives "", "18" gives "18". getEmin, getShour and getSmin apply the same
     * rule to their fields.
     */
    public String getEhour() {
        if(ehour != null && !ehour.contains("false"))
            return ehour;
        return "";
    }

    public void setEhour(String ehour) {
        this.ehour = ehour;
    }

    public String getEmin() {
        if( emin != null && !emin.contains("false"))
             return emin;
        return "";
    }

    public void setEmin(String emin) {
        this.emin = emin;
    }

    public String getEnd_ip() {
        return end_ip;
    }

    public void setEnd_ip(String end_ip) {
        this.end_ip = end_ip;
    }

    public String getEtc() {
        return etc;
    }

    public void setEtc(String etc) {
        this.etc = etc;
    }

    public boolean isHwork() {
        return hwork;
    }

    public void setHwork(boolean hwork) {
        this.hwork = hwork;
    }

    public String getHwork_name() {
        return hwork_name;
    }

    public void setHwork_name(String hwork_name) {
        this.hwork_name = hwork_name;
    }

    public boolean isIs_end() {
        return is_end;
    }

    public void setIs_end(boolean is_end) {
        this.is_end = is_end;
    }

    public boolean isIs_etc() {
        return is_etc;
    }

    public void setIs_etc(boolean is_etc) {
        this.is_etc = is_etc;
    }

    public boolean isIs_holiday() {
        return is_holiday;
    }

    public void setIs_holiday(boolean is_holiday) {
        this.is_holiday = is_holiday;
    }

    public boolean isIs_memo() {
        return is_memo;
    }

    public void setIs_memo(boolean is_memo) {
        this.is_memo = is_memo;
    }

    public boolean isIs_start() {
        return is_start;
    }

    public void setIs_start(boolean is_start) {
        this.is_start = is_start;
    }

    public boolean isIs_work() {
        return is_work;
    }

    public void setIs_work(boolean is_work) {
        this.is_work = is_work;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOut_opt() {
        return out_opt;
    }

    public void setOut_opt(boolean out_opt) {
        this.out_opt = out_opt;
    }

    public String getOut_name() {
        return out_name;
    }

    public void setOut_name(String out_name) {
        this.out_name = out_name;
    }

    public String getShour() {
        if(shour != null  && !shour.contains("false"))
            return shour;
        return "";
    }

    public void setShour(String shour) {
        this.shour = shour;
    }

    public String getSmin() {
        if( smin != null && !smin.contains("false"))
            return smin;
        return "";
    }

    public void setSmin(String smin) {
        this.smin = smin;
    }

    public String getTpseq() {
        return tpseq;
    }

    public void setTpseq(String tpseq) {
        this.tpseq = tpseq;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getStart_ip() {
        return start_ip;
    }

    public void setStart_ip(String start_ip) {
        this.start_ip = start_ip;
    }

    // merge punch in
    public String getPunchInTime(){
        // Reads the raw fields rather than the getters, so the "false" filter does not apply here;
        // e.g. shour "09" and smin "30" give "09:30", while a null in either field gives "".
        if(shour != null && smin != null){
            return shour +":"+smin;
        }else
        return "";
    }



    // merge punch out
    public String getPunchOutTime(){
        // Same joining as getPunchInTime on the end fields; e.g. ehour "18" and emin "05" give
        // "18:05".
        if(ehour != null && emin != null){
            return ehour+":"+emin;
        }else return "";
    }

    //Parcel
    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A Parcel stores values by position only, so this write order must match the read order
        // in the Parcel constructor field for field; a swap would silently put values into the
        // wrong fields.
        parcel.writeString(admin_memo);
        parcel.writeString(approval);
        parcel.writeString(approval_name);
        parcel.writeString(check_type);
        parcel.writeString(cn);
        parcel.writeString(ehour);
        parcel.writeString(emin);
        parcel.writeString(end_ip);
        parcel.writeString(etc);
        parcel.writeString(hwork_name);
        parcel.writeString(memo);
        parcel.writeString(name);
        parcel.writeString(out_name);
        parcel.writeString(shour);
        parcel.writeString(smin);
        parcel.writeString(tpseq);
        parcel.writeString(userid);
        parcel.writeString(start_ip);

        // The flags travel as one array with fixed slots (0 is_end through 7 hwork); the
        // constructor reads the same indices, and both sides use length 8.
        boolean[] flags_ = new boolean[8];
        Arrays.fill(flags_, false);
        flags_[0]= is_end ;
        flags_[1]= is_etc;
        flags_[2]=is_holiday;
        flags_[3]=is_memo;
        flags_[4]=is_start;
        flags_[5]=is_work;
        flags_[6] = out_opt;
        flags_[7] = hwork;
        // Nothing may be written after this array unless the constructor reads it after the array
        // too.
        parcel.writeBooleanArray(flags_);
    }

    /**
     * Android looks for this static CREATOR field when rebuilding a Row, and TimeCardRespond
     * passes it to readTypedList for its rows.
     */
    public static final Parcelable.Creator<Row> CREATOR = new Parcelable.Creator<Row>(){
        @Override
        public Row createFromParcel(Parcel parcel) {
            return new Row(parcel);
        }

        @Override
        public Row[] newArray(int length) {
            return new Row[length];
        }
    };

    /**
     * Rebuilds a Row only from data written by writeToParcel, consuming the strings first and then
     * the flag array.
     */
    private Row(Parcel parcel){
        this.admin_memo = parcel.readString();
        this.approval = parcel.readString();
        this.approval_name = parcel.readString();
        this.check_type = parcel.readString();
        this.cn = parcel.readString();
        this.ehour = parcel.readString();
        this.emin = parcel.readString();
        this.end_ip = parcel.readString();
        this.etc = parcel.readString();
        this.hwork_name = parcel.readString();
        this.memo = parcel.readString();
        this.name = parcel.readString();
        this.out_name = parcel.readString();
        this.shour = parcel.readString();
        this.smin = parcel.readString();
        this.tpseq = parcel.readString();
        this.userid = parcel.readString();
        this.start_ip = parcel.readString();

        // readBooleanArray fills a preallocated array and throws if the length stored in the
        // parcel differs, so this must stay 8 to match writeToParcel.
        boolean[] flags = new boolean[8];
        parcel.readBooleanArray(flags);
        this.is_end = flags[0];
        this.is_etc = flags[1];
        this.is_holiday = flags[2];
        this.is_memo = flags[3];
        this.is_start = flags[4];
        this.is_work = flags[5];
        this.out_opt = flags[6];
        this.hwork = flags[7];
    }
}
