/*
 * Builds a Volley GET against the older API whose URL, from
 * TimePunchApi.buildSetWifiAPI(listWifiModel), carries the Wi-Fi list data, and parses the reply
 * into DeleteWifiOldApiResponse through GsonRequest. It sends url-encoded headers without gateway
 * domain or token.
 */
package com.talmedex.nfc_app.service.client.wifipunch_old_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class DeleteWifiOldApiRequest extends GsonRequest<DeleteWifiOldApiResponse> {
    public DeleteWifiOldApiRequest(int method, String url, Class<DeleteWifiOldApiResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<DeleteWifiOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    /**
     * Params is null because everything the server needs is in the query string built from
     * listWifiModel. The same builder backs the newer DeleteWifiRequest.
     */
    public DeleteWifiOldApiRequest(Context context, ListWifiModel listWifiModel, Response.Listener<DeleteWifiOldApiResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET,
                TimePunchApi.buildSetWifiAPI(listWifiModel),
                DeleteWifiOldApiResponse.class,
                headerUrlEncode(),null,
                responseListener,
                errorListener);
    }

}
