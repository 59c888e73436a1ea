/*
 * Sends a list of access entries to the server and expects a generic BaseModelResponse back. The
 * call uses GET with a null parameter map, so everything the server receives must be encoded into
 * the URL that TimePunchApi builds from the list.
 */
package com.talmedex.nfc_app.service.client.access;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.model.AccessModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.List;
import java.util.Map;

public class SetAccessRequest extends GsonRequest<BaseModelResponse> {

    public SetAccessRequest(int method, String url, Class<BaseModelResponse> clazz, Map<String, String> headers, Map<String, String> params, Listener<BaseModelResponse> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * The context is unused here. listAccess goes straight to the URL builder, so its contents and
     * order decide the query the server sees.
     */
    public SetAccessRequest(Context context, List<AccessModel> listAccess, Listener<BaseModelResponse> listener, ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildSetAccessAPI(listAccess), BaseModelResponse.class, headerUrlEncode(),
                null, listener, errorListener);
    }
}
