/*
 * Builds a Volley GET that fetches the Wi-Fi list from the older API and parses it into
 * WifiPunchOldApiResponse through GsonRequest. The convenience constructor takes its URL from
 * TimePunchApi.buildGetWifiListApi with no arguments and uses plain url-encoded headers rather
 * than gateway headers. No body is sent.
 */
package com.talmedex.nfc_app.service.client.wifipunch_old_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GetListWifiOldApiRequest extends GsonRequest<WifiPunchOldApiResponse> {

    public static final String TAG= "GetListWifiOldApiRequest";

    public GetListWifiOldApiRequest(int method, String url, Class<WifiPunchOldApiResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<WifiPunchOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    /**
     * Unlike the newer GetListWifiRequest, the URL here needs neither a list type nor
     * context-derived headers.
     */
    public GetListWifiOldApiRequest(Context context, Response.Listener<WifiPunchOldApiResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET,
                TimePunchApi.buildGetWifiListApi(),
                WifiPunchOldApiResponse.class,
                headerUrlEncode(),null,
                responseListener,
                errorListener);
    }


}
