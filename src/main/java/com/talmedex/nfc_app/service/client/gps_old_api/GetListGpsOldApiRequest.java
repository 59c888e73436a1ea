/*
 * Fetches the GPS location list with a GET to buildGetGPSListApi, using the shared URL-encoded
 * headers and no params, and passes the parsed reply to the listener.
 */
package com.talmedex.nfc_app.service.client.gps_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

public class GetListGpsOldApiRequest extends GsonRequest<GetListGpsOldApiResponse> {

    public GetListGpsOldApiRequest(Context context, Response.Listener<GetListGpsOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildGetGPSListApi(), GetListGpsOldApiResponse.class, headerUrlEncode(), null, listener, errorListener);
    }
}
