/*
 * Records a punch from a detected beacon by posting the beacon's identifiers, the user and the
 * device to the URL TimePunchApi builds for the given punch type. The reply is parsed as the
 * PunchResponse from the wifipunch_new_api package. The same type string picks both the endpoint
 * and, through PunchNotifier, the tpseq value, so the two always come from one input.
 */
package com.talmedex.nfc_app.service.client.beacon_new_api;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.model.BeaconModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

public class BeaconPunchRequest extends GsonRequest<PunchResponse> {
    public BeaconPunchRequest(int method, String url, Class<PunchResponse> clazz, Map<String, String> headers,
                              Map<String, String> params, Listener<PunchResponse> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * The argument order differs from the sibling requests: type and the beacon come before the
     * context.
     */
    public BeaconPunchRequest(String type, BeaconModel beaconModel, Context context,
                              Listener<PunchResponse> listener, ErrorListener errorListener) {
        super(Method.POST, TimePunchApi.buildPunchInOutTestAPI(type), PunchResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(context, beaconModel, type), listener, errorListener);
    }

    /**
     * The user ID is the last username stored in AppPreferences, not a value passed in, so it
     * reflects the most recent sign-in on the device.
     */
    private static Map<String, String> buildParams(Context context, BeaconModel beaconModel, String type) {
        String userId = AppPreferences.getLastUsername();
        Map<String, String> params = new HashMap<>();
        // check_type is fixed at "8", the same literal that GetListBeaconRequest passes when it
        // lists beacons.
        params.put("check_type", "8");
        params.put("device_id", DeviceIdUtils.getDeviceId(context));
        params.put("id", userId);
        params.put("name_default", beaconModel.getName_default());
        params.put("major", beaconModel.getMajor());
        params.put("minor", beaconModel.getMinor());
        params.put("uuid", beaconModel.getUuid());
        params.put("tpseq", PunchNotifier.getTpseqForPunch(context, type));
        // The complete parameter map is written to logcat under the BeaconPunch tag before it is
        // returned.
        Log.d("BeaconPunch","params: " + params.toString());
        return params;
    }
}
