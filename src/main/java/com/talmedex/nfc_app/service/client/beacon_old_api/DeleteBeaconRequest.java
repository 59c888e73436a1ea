/*
 * Builds a POST request that deletes a beacon identified by its default name, major and minor
 * values. Headers come from TimePunchApi for the given context, and the reply is typed as
 * DeleteBeaconResponse.
 */
package com.talmedex.nfc_app.service.client.beacon_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class DeleteBeaconRequest extends GsonRequest<DeleteBeaconResponse> {

    /**
     * Raw constructor: every argument goes straight to the superclass.
     */
    public DeleteBeaconRequest(int method, String url, Class<DeleteBeaconResponse> clazz,
                               Map<String, String> headers, Map<String, String> params,
                               Response.Listener<DeleteBeaconResponse> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * The URL takes no arguments, so the three body parameters alone decide which beacon is
     * removed.
     */
    public DeleteBeaconRequest(Context context, BeaconModel model,
                               Response.Listener<DeleteBeaconResponse> listener,
                               Response.ErrorListener errorListener) {
        super(Method.POST, TimePunchApi.buildDeleteBeaconAPI(),
                DeleteBeaconResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(context, model),
                listener,
                errorListener);
    }

    /**
     * Unlike the punch and register requests, this sends no uuid, device id or user id, only the
     * three identifying values.
     */
    private static Map<String, String> buildParams(Context context, BeaconModel model) {
        final String name_default = model.getName_default();
        final String major = model.getMajor();
        final String minor = model.getMinor();

        Map<String, String> params = new HashMap<String, String>();
        params.put("name_default", name_default);
        params.put("major", major);
        params.put("minor", minor);
        return params;
    }
}
