/*
 * Builds a POST request that registers a beacon. buildParams turns a BeaconModel into six form
 * values, including the user-set name and the range. Headers come from TimePunchApi for the
 * context, and the reply is typed as RegistBeaconResponse.
 */
package com.talmedex.nfc_app.service.client.beacon_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class RegistBeaconRequest extends GsonRequest<RegistBeaconResponse> {

    public RegistBeaconRequest(int method, String url, Class<RegistBeaconResponse> clazz,
                               Map<String, String> headers, Map<String, String> params,
                               Response.Listener<RegistBeaconResponse> listener,
                               Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * The URL is fixed and takes nothing from model; only the headers depend on context.
     */
    public RegistBeaconRequest(Context context, BeaconModel model,
                               Response.Listener<RegistBeaconResponse> listener,
                               Response.ErrorListener errorListener) {
        super(Method.POST, TimePunchApi.buildRegisterBeaconAPI(),
                RegistBeaconResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(context, model),
                listener,
                errorListener);
    }

    /**
     * Sends two names: name comes from getName_set and name_default from getName_default. range is
     * turned into decimal text by String.valueOf, so 15 becomes "15". A null from any of the
     * string getters is stored as a null value.
     */
    private static Map<String, String> buildParams(Context context, BeaconModel model) {
        final String name = model.getName_set();
        final String name_default = model.getName_default();
        final String major = model.getMajor();
        final String minor = model.getMinor();
        final String uuid = model.getUuid();
        final String range = String.valueOf(model.getRange());

        Map<String, String> params = new HashMap<String, String>();
        params.put("name", name);
        params.put("name_default", name_default);
        params.put("major", major);
        params.put("minor", minor);
        params.put("uuid", uuid);
        params.put("range", range);
        return params;
    }
}
