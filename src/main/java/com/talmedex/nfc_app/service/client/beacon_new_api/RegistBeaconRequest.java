/*
 * Registers a beacon by posting its set name, default name, major, minor, range and uuid to
 * TimePunchApi's register endpoint, and parses the reply as RegistBeaconResponse. It sends the
 * fullest field set of the beacon requests. The name_default, major and minor it sends are the
 * same three fields that DeleteBeaconRequest later posts.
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

public class RegistBeaconRequest extends GsonRequest<RegistBeaconResponse> {

    public RegistBeaconRequest(int method, String url, Class<RegistBeaconResponse> clazz, Map<String, String> headers,
                               Map<String, String> params, Listener<RegistBeaconResponse> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public RegistBeaconRequest(Context context, BeaconModel beaconModel,
                               Listener<RegistBeaconResponse> listener, ErrorListener errorListener) {
        super(Method.POST, TimePunchApi.buildRegisterBeaconAPI(), RegistBeaconResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(context, beaconModel), listener, errorListener);
    }

    /**
     * name is taken from getName_set, while name_default is sent separately under its own key. The
     * context is not read.
     */
    private static Map<String, String> buildParams(Context context, BeaconModel beaconModel) {
        Map<String, String> params = new HashMap<>();
        params.put("name", beaconModel.getName_set());
        params.put("name_default", beaconModel.getName_default());
        params.put("major", beaconModel.getMajor());
        params.put("minor", beaconModel.getMinor());
        // range is passed through String.valueOf, so a numeric range of 5 goes out as "5".
        params.put("range", String.valueOf(beaconModel.getRange()));
        params.put("uuid", beaconModel.getUuid());
        // The finished map is traced through TraceLogger before it is returned.
        TraceLogger.logDebug("RegistBeaconRequest", params.toString());
        return params;
    }
}
