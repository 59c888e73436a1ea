/*
 * Builds a Volley GET that records a Wi-Fi punch through the older API and parses the reply into
 * PunchOldApiResponse, the same type the NFC punch request uses. All punch data travels in the URL
 * from TimePunchApi.buildWifiPunchApi(context, mode, ssid). The headers are the url-encoded set
 * without gateway domain or token.
 */
package com.talmedex.nfc_app.service.client.wifipunch_old_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class WifiPunchOldApiRequest extends GsonRequest<PunchOldApiResponse> {
    public WifiPunchOldApiRequest(int method, String url, Class<PunchOldApiResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<PunchOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    /**
     * mode and ssid are put into the URL as given. The caller supplies the SSID of the access
     * point it matched.
     */
    public WifiPunchOldApiRequest(Context context,String mode,String ssid, Response.Listener<PunchOldApiResponse> responseListener, Response.ErrorListener errorListener) {
        // With GET and null params there is no body, so any change to the sent values belongs in
        // buildWifiPunchApi.
        super(Request.Method.GET,
                TimePunchApi.buildWifiPunchApi(context,mode,ssid),
                PunchOldApiResponse.class,
                headerUrlEncode(),null,
                responseListener,
                errorListener);
    }

}
