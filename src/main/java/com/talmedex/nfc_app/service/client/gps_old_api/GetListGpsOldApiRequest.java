package com.talmedex.nfc_app.service.client.gps_old_api;

import android.content.Context;

import com.a.a.o;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

/**
 * Fetches the stored GPS list. The URL builder takes no arguments and the request carries no
 * params.
 */
public class GetListGpsOldApiRequest extends GsonRequest<GetListGpsOldApiResponse> {

    public GetListGpsOldApiRequest(Context context, o.b<GetListGpsOldApiResponse> listener, o.a_2 errorListener) {
        super(0, TimePunchApi.buildGetGPSListApi(), GetListGpsOldApiResponse.class, headerUrlEncode(), null, listener, errorListener);
    }
}
