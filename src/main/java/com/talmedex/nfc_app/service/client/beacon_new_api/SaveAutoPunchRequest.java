/*
 * Saves an auto-punch setting by posting three fields to TimePunchApi's save endpoint with the
 * gateway headers, and parses the reply as SaveAutoPunchResponse. It has only the one convenience
 * constructor, with no generic pass-through constructor.
 */
package com.talmedex.nfc_app.service.client.beacon_new_api;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class SaveAutoPunchRequest extends GsonRequest<SaveAutoPunchResponse> {

    public SaveAutoPunchRequest(Context context, String category, int power, Listener<SaveAutoPunchResponse> listener, ErrorListener errorListener) {
        super(Method.POST, TimePunchApi.buildSaveAutoPunchBeaconAPI(), SaveAutoPunchResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(context, category, power), listener, errorListener);
    }

    /**
     * The caller's category is sent under the "type" key, while the "category" key is always the
     * literal "timecard". power goes out as a decimal string, so 3 becomes "3". The context is not
     * used.
     */
    public static Map<String, String> buildParams(Context context, String category, int power) {
        Map<String, String> params = new HashMap<>();
        params.put("category", "timecard");
        params.put("type", category);
        params.put("value", String.valueOf(power));
        return params;
    }
}
