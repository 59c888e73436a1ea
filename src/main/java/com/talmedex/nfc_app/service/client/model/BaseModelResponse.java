/*
 * Minimal reply that holds only the server's numeric status code.
 */
package com.talmedex.nfc_app.service.client.model;

public class BaseModelResponse {
    private int code;

    public int getCode() {
        return code;
    }
}
