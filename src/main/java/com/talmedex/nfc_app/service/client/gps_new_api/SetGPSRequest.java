/*
 * Builds a GET request that saves a GPS entry. TimePunchApi carries all of the model's data in the
 * URL it builds, there are no body parameters, and the reply is a BaseModelResponse.
 */
package com.talmedex.nfc_app.service.client.gps_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class SetGPSRequest extends GsonRequest<BaseModelResponse> {

    /**
     * Raw constructor; the arguments go to the superclass as given.
     */
    public SetGPSRequest(int method, String url, Class<BaseModelResponse> clazz,
                         Map<String, String> headers, Map<String, String> params,
                         Response.Listener<BaseModelResponse> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * Like the delete request in this package, this uses the inherited headerUrlEncode, which
     * takes no context, rather than TimePunchApi.headerUrlEncodeGW.
     */
    public SetGPSRequest(Context context, GPSModel model, Response.Listener<BaseModelResponse> listener,
                         Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildSetGPSAPI(model),
                BaseModelResponse.class,
                headerUrlEncode(),
                null,
                listener,
                errorListener);
    }
}
