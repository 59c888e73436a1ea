/*
 * Builds a GET request for the GPS list by passing "6" to TimePunchApi's list URL builder, with no
 * body and a GetListGpsResponse reply; unlike the other requests, it has only this one
 * constructor.
 */
package com.talmedex.nfc_app.service.client.gps_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

public class GetListGpsRequest extends GsonRequest<GetListGpsResponse> {

    public GetListGpsRequest(Context context, Response.Listener<GetListGpsResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET,
                TimePunchApi.buildGetListDataAPI("6"),
                GetListGpsResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                null,
                listener,
                errorListener);
    }
}
