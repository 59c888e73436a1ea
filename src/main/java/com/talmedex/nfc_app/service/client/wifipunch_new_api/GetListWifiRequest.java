/*
 * Builds a Volley GET that fetches the registered Wi-Fi list from the newer API and parses it into
 * WifiPunchResponse through GsonRequest. The convenience constructor asks
 * TimePunchApi.buildGetListDataAPI for list type "5", the same value WifiPunchRequest sends as
 * check_type. It takes gateway headers from the context and sends no body.
 */
package com.talmedex.nfc_app.service.client.wifipunch_new_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GetListWifiRequest extends GsonRequest<WifiPunchResponse> {
    public static final String TAG="GetListWifiRequest";
    public GetListWifiRequest(int method, String url, Class<WifiPunchResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<WifiPunchResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    public GetListWifiRequest(Context context, Response.Listener<WifiPunchResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET,
                TimePunchApi.buildGetListDataAPI("5"),
                WifiPunchResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),null,
                responseListener,
                errorListener);
    }


}
