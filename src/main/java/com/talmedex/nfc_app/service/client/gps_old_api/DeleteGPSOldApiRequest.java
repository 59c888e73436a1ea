/*
 * Sends a GET whose URL TimePunchApi.buildDeleteGPSAPI builds from one GPSModel, with the shared
 * URL-encoded headers and no params. Everything the server needs travels in the URL, and the
 * reply, read as BaseModelResponse, goes to the listener.
 */
package com.talmedex.nfc_app.service.client.gps_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class DeleteGPSOldApiRequest extends GsonRequest<BaseModelResponse> {
    /**
     * Passes every part through unchanged, for callers that build their own URL, headers and
     * params.
     */
    public DeleteGPSOldApiRequest(int method, String url, Class<BaseModelResponse> clazz, Map<String, String> headers, Map<String, String> params,
            Response.Listener<BaseModelResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public DeleteGPSOldApiRequest(Context context, GPSModel model, Response.Listener<BaseModelResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildDeleteGPSAPI(model), BaseModelResponse.class, headerUrlEncode(), null, listener, errorListener);
    }
}
