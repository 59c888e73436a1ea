/*
 * Holds a parsed admin-check reply with an integer code and an inout value; Gson leaves either at
 * 0 when the field is absent.
 */
package com.talmedex.nfc_app.service.client.admin;

public class CheckAdminModel {
    private int code;
    private int inout;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getInout() {
        return inout;
    }

    public void setInout(int inout) {
        this.inout = inout;
    }
}
