package com.talmedex.nfc_app.service.client.access;

import com.talmedex.nfc_app.model.AccessModel;

import java.util.List;

/**
 * Old-API access reply: code 1 on success, and one row per punch method.
 */
public class GetAccessResponse {
    private int code;
    private List<AccessModel> data;

    public int getCode() {
        return code;
    }

    public List<AccessModel> getData() {
        return data;
    }
}
