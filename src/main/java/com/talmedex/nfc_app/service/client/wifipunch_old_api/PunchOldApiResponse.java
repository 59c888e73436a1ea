package com.talmedex.nfc_app.service.client.wifipunch_old_api;

/**
 * Old-API punch reply: the punch code, message and the server's date and time.
 */
public class PunchOldApiResponse {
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
