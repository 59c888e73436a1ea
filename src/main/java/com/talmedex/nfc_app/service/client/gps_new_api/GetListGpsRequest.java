package com.talmedex.nfc_app.service.client.gps_new_api;

import android.content.Context;

import com.a.a.o;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

/**
 * Lists GPS points using check type "6", the value GPSPunchRequest sends for GPS punches.
 */
public class GetListGpsRequest extends GsonRequest<GetListGpsResponse> {

    public GetListGpsRequest(Context context, o.b<GetListGpsResponse> listener, o.a_2 errorListener) {
        super(0,
                TimePunchApi.buildGetListDataAPI("6"),
                GetListGpsResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                null,
                listener,
                errorListener);
    }
}
