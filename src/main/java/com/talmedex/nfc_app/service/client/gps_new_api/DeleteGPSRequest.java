/*
 * Builds a GET request that deletes a GPS entry. TimePunchApi encodes the model into the URL,
 * there are no body parameters, and the reply is read as the shared BaseModelResponse.
 */
package com.talmedex.nfc_app.service.client.gps_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class DeleteGPSRequest extends GsonRequest<BaseModelResponse> {

    public DeleteGPSRequest(int method, String url, Class<BaseModelResponse> clazz,
                            Map<String, String> headers, Map<String, String> params,
                            Response.Listener<BaseModelResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * Headers come from the inherited headerUrlEncode, which takes no context, rather than from
     * TimePunchApi.headerUrlEncodeGW as in the punch and list requests.
     */
    public DeleteGPSRequest(Context context, GPSModel model, Response.Listener<BaseModelResponse> listener,
                            Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildDeleteGPSAPI(model),
                BaseModelResponse.class,
                headerUrlEncode(),
                null,
                listener,
                errorListener);
    }
}
