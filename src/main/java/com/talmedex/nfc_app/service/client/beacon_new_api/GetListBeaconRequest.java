/*
 * Fetches the beacon list with a parameterless GET to the list endpoint that TimePunchApi builds
 * for the category "8", and parses the reply as BeaconListResponse.
 */
package com.talmedex.nfc_app.service.client.beacon_new_api;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GetListBeaconRequest extends GsonRequest<BeaconListResponse> {
    private static final String TAG = "GetListBeaconRequest";

    public GetListBeaconRequest(int method, String url, Class<BeaconListResponse> clazz, Map<String, String> headers,
                                Map<String, String> params, Listener<BeaconListResponse> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * The "8" literal matches the check_type that BeaconPunchRequest sends. The context feeds only
     * the gateway headers.
     */
    public GetListBeaconRequest(Context context, Listener<BeaconListResponse> listener, ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildGetListDataAPI("8"), BeaconListResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                null, listener, errorListener);
    }
}
