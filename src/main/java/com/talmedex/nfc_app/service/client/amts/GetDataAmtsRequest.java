/*
 * Fetches the data behind the endpoint that TimePunchApi.buildATMSInitFormAPI returns, with a
 * parameterless GET, and parses the reply as GetDataAmtsResponse. Unlike the access and admin
 * requests, it uses the gateway headers from headerUrlEncodeGW, which is why it needs a Context.
 */
package com.talmedex.nfc_app.service.client.amts;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GetDataAmtsRequest extends GsonRequest<GetDataAmtsResponse> {

    public GetDataAmtsRequest(int method, String url, Class<GetDataAmtsResponse> clazz, Map<String, String> headers,
                              Map<String, String> params, Listener<GetDataAmtsResponse> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * The context is used only by the gateway header builder.
     */
    public GetDataAmtsRequest(Context context, Listener<GetDataAmtsResponse> listener, ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildATMSInitFormAPI(), GetDataAmtsResponse.class, TimePunchApi.headerUrlEncodeGW(context),
                null, listener, errorListener);
    }
}
