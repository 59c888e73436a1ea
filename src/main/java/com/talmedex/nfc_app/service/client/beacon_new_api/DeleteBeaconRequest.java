/*
 * Removes a beacon by posting its identifying fields to TimePunchApi's delete endpoint with the
 * gateway headers, and parses the reply as DeleteBeaconResponse. The request identifies the beacon
 * by name_default, major and minor only. Unlike registration and punching, it does not send the
 * uuid.
 */
package com.talmedex.nfc_app.service.client.beacon_new_api;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.util.HashMap;
import java.util.Map;

public class DeleteBeaconRequest extends GsonRequest<DeleteBeaconResponse> {
    public DeleteBeaconRequest(int method, String url, Class<DeleteBeaconResponse> clazz, Map<String, String> headers,
                               Map<String, String> params, Listener<DeleteBeaconResponse> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public DeleteBeaconRequest(Context context, BeaconModel beaconModel,
                               Listener<DeleteBeaconResponse> listener, ErrorListener errorListener) {
        super(Method.POST, TimePunchApi.buildDeleteBeaconAPI(), DeleteBeaconResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(context, beaconModel), listener, errorListener);
    }

    /**
     * Only three keys are sent, so this request cannot distinguish two beacons that share
     * name_default, major and minor. The context parameter is not read.
     */
    private static Map<String, String> buildParams(Context context, BeaconModel beaconModel) {
        Map<String, String> params = new HashMap<>();
        params.put("name_default", beaconModel.getName_default());
        params.put("major", beaconModel.getMajor());
        params.put("minor", beaconModel.getMinor());
        // The map is traced through TraceLogger before it is returned.
        TraceLogger.logDebug("DeleteBeaconRequest", params.toString());
        return params;
    }
}
