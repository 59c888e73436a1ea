/*
 * Builds a Volley GET whose URL, from TimePunchApi.buildSetWifiAPI(listWifiModel), carries the
 * Wi-Fi list data, and parses the reply into DeleteWifiResponse through GsonRequest. It uses the
 * plain url-encoded headers rather than the gateway ones.
 */
package com.talmedex.nfc_app.service.client.wifipunch_new_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.model.ListWifiModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class DeleteWifiRequest extends GsonRequest<DeleteWifiResponse> {

    public DeleteWifiRequest(int method, String url, Class<DeleteWifiResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<DeleteWifiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers,params, listener, errorListener);

    }

    /**
     * All the data travels in the query string built from listWifiModel, which is why params is
     * null. Changing what is sent means changing buildSetWifiAPI.
     */
    public DeleteWifiRequest(Context context, ListWifiModel listWifiModel, Response.Listener<DeleteWifiResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET,
                TimePunchApi.buildSetWifiAPI(listWifiModel),
                DeleteWifiResponse.class,
                headerUrlEncode(),null,
                responseListener,
                errorListener);
    }

}
