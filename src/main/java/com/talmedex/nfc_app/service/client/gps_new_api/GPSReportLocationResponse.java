package com.talmedex.nfc_app.service.client.gps_new_api;

/**
 * Reply to a place report: code 1 done, -1 already reported, 0 not allowed, -5 another device;
 * the message and the server's date and time.
 */
public class GPSReportLocationResponse {
    private int code;
    private String msg;
    private String date;
    private String time;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }
}
