/*
 * Builds a GET request for the app settings with no body parameters. Headers come from
 * TimePunchApi for the given context, and the reply is parsed into AppSettingResponse.
 */
package com.talmedex.nfc_app.service.client.common;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class AppSettingRequest extends GsonRequest<AppSettingResponse> {

    /**
     * Full constructor; the short one reaches the superclass through this(...) into here.
     */
    public AppSettingRequest(int method,
                             String url,
                             Class<AppSettingResponse> clazz,
                             Map<String, String> headers,
                             Map<String, String> param,
                             Response.Listener<AppSettingResponse> listener,
                             Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, param, listener, errorListener);
    }

    /**
     * Only the context and the listeners vary; the method, URL and response class are fixed.
     */
    public AppSettingRequest(Context context,
                             Response.Listener<AppSettingResponse> listener,
                             Response.ErrorListener errorListener) {
        this(Method.GET,
                TimePunchApi.buildCheckAppSettingApi(),
                AppSettingResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                null,
                listener,
                errorListener);
    }
}
