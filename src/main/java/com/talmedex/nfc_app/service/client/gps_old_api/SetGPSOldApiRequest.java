/*
 * Sends one GPSModel to the server as a GET whose URL TimePunchApi.buildSetGPSAPI builds, with the
 * shared URL-encoded headers and no params. The reply is read as BaseModelResponse so the listener
 * can check its code; only the URL builder differs from the delete request.
 */
package com.talmedex.nfc_app.service.client.gps_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class SetGPSOldApiRequest extends GsonRequest<BaseModelResponse> {
    public SetGPSOldApiRequest(int method, String url, Class<BaseModelResponse> clazz, Map<String, String> headers, Map<String, String> params,
           Response.Listener<BaseModelResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public SetGPSOldApiRequest(Context context, GPSModel model, Response.Listener<BaseModelResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildSetGPSAPI(model), BaseModelResponse.class, headerUrlEncode(), null, listener, errorListener);
    }
}
