package com.talmedex.nfc_app.client.common.response;

/**
 * Gson target for the login reply. A login succeeded when success is true or ok is "1"; otherwise
 * msg says why.
 */
public class LoginResponse {
    private boolean success;
    private String ok;
    private int new_api;
    private String session;
    private String hmail_key;
    private int pwd_change;
    private String domain;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public String getOk() {
        return ok;
    }

    public int getNew_api() {
        return new_api;
    }

    public String getSession() {
        return session;
    }

    public String getHmail_key() {
        return hmail_key;
    }

    public int getPwd_change() {
        return pwd_change;
    }

    public String getDomain() {
        return domain;
    }

    public String getMsg() {
        return msg;
    }
}
