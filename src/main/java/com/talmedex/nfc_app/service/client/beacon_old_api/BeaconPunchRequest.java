/*
 * Builds a POST request that records a beacon punch. The convenience constructor uses the punch
 * type only to pick the URL and takes its headers from TimePunchApi for the given context.
 * buildParams assembles the form parameters from the stored username, the device id and the
 * beacon's identifiers. The reply is typed as BeaconPunchResponse and goes to the listener or the
 * error listener passed in.
 */
package com.talmedex.nfc_app.service.client.beacon_old_api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

public class BeaconPunchRequest extends GsonRequest<BeaconPunchResponse> {

    /**
     * Passes every argument to the superclass as given, for callers that choose the method, URL,
     * headers and parameters themselves.
     */
    public BeaconPunchRequest(int method, String url, Class<BeaconPunchResponse> clazz,
                              Map<String, String> headers, Map<String, String> params,
                              Response.Listener<BeaconPunchResponse> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * type only selects the URL through TimePunchApi; it is not put into the body.
     */
    public BeaconPunchRequest(String type, BeaconModel model, Context context,
                              Response.Listener<BeaconPunchResponse> listener,
                              Response.ErrorListener errorListener) {
        super(Method.POST, TimePunchApi.buildPunchInOutTestAPI(type),
                BeaconPunchResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(context, model),
                listener,
                errorListener);
    }

    /**
     * Maps seven fields to string values. check_type is always the literal "8", and id is the last
     * saved username rather than a field of model. model must not be null, since its getters are
     * called directly. A getter that returns null puts a null value into the map.
     */
    private static Map<String, String> buildParams(Context context, BeaconModel model) {
        final String id = AppPreferences.getLastUsername();
        final String check_type = "8";
        final String device_id = DeviceIdUtils.getDeviceId(context);
        final String name_default = model.getName_default();
        final String major = model.getMajor();
        final String minor = model.getMinor();
        final String uuid = model.getUuid();

        Map<String, String> params = new HashMap<String, String>();
        params.put("check_type", check_type);
        params.put("device_id", device_id);
        params.put("id", id);
        params.put("name_default", name_default);
        params.put("major", major);
        params.put("minor", minor);
        params.put("uuid", uuid);

        // Writes the whole map to the debug log on every call, including the device id and the
        // username.
        Log.d("BeaconPunch", "params: " + params.toString());

        return params;
    }
}
