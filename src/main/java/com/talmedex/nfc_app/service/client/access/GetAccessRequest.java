/*
 * Wraps a GET call that fetches access data and parses the reply into GetAccessResponse through
 * the shared Gson request base. The URL comes from TimePunchApi and the headers from the inherited
 * headerUrlEncode helper. No body parameters are sent, and results reach the caller only through
 * the listener or the error listener.
 */
package com.talmedex.nfc_app.service.client.access;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GetAccessRequest extends GsonRequest<GetAccessResponse> {

    public GetAccessRequest(int method, String url, Class<GetAccessResponse> clazz, Map<String, String> headers, Map<String, String> params, Listener<GetAccessResponse> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * This is the constructor callers normally use. The context argument is accepted but never
     * read here.
     */
    public GetAccessRequest(Context context, Listener<GetAccessResponse> listener, ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildGetAccessAPI(), GetAccessResponse.class, headerUrlEncode(),
                null, listener, errorListener);
    }
}
