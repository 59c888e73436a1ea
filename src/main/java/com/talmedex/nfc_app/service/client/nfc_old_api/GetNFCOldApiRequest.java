/*
 * Builds a Volley POST to the base NFC endpoint and turns the JSON reply into a
 * GetNFCOldApiResponse through GsonRequest. The convenience constructor supplies the URL, the
 * url-encoded headers and a form body holding the user id and mode "list". The other constructor
 * passes every part through unchanged.
 */
package com.talmedex.nfc_app.service.client.nfc_old_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class GetNFCOldApiRequest extends GsonRequest<GetNFCOldApiResponse> {
    public GetNFCOldApiRequest(int method, String url, Class<GetNFCOldApiResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<GetNFCOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    public GetNFCOldApiRequest(Context context, Response.Listener<GetNFCOldApiResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, TimePunchApi.buildBaseNFCApi(),
                GetNFCOldApiResponse.class,
                headerUrlEncode(),
                buildParam(context),
                responseListener,
                errorListener);
    }

    /**
     * This runs while the super(...) arguments are evaluated, so it has to stay static. getUserId
     * is an inherited static helper that reads the id using the given context.
     */
    private static final Map<String,String> buildParam(Context context) {
        Map<String,String> params=new HashMap<>();
        params.put("id", getUserId(context));
        params.put("mode","list");


        return params;
    }
}
