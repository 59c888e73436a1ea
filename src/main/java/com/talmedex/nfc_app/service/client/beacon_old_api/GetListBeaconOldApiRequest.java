/*
 * Builds a GET request for a list of beacons. isSpecific only shapes the URL through TimePunchApi,
 * no body parameters are sent, and the reply is parsed as BeaconListOldApiResponse.
 */
package com.talmedex.nfc_app.service.client.beacon_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GetListBeaconOldApiRequest extends GsonRequest<BeaconListOldApiResponse> {
    private static final String TAG = "GetListBeaconRequest";

    public GetListBeaconOldApiRequest(int method, String url, Class<BeaconListOldApiResponse> clazz,
                                      Map<String, String> headers, Map<String, String> params,
                                      Response.Listener<BeaconListOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * The parameter map is null, so the server receives only the URL built from isSpecific and the
     * headers for context.
     */
    public GetListBeaconOldApiRequest(Context context, boolean isSpecific,
                                      Response.Listener<BeaconListOldApiResponse> listener,
                                      Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildGetBeaconListUserAPI(isSpecific),
                BeaconListOldApiResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                null,
                listener,
                errorListener);
    }
}
