/*
 * Builds a Volley GET for time card data between timein and timeout, parsed into TimeCardRespond
 * by GsonRequest. The URL comes from TimePunchApi.buildTimeCardApi, the headers come from
 * headerUrlEncodeGW with the given domain and token, and no body params are sent.
 */
package com.talmedex.nfc_app.service.client.timelate;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.model.TimeCardRespond;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

public class TimeLateRequest extends GsonRequest<TimeCardRespond> {
    public TimeLateRequest(String timein, String timeout,String domain,String token, Response.Listener<TimeCardRespond> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, TimePunchApi.buildTimeCardApi(timein,timeout), TimeCardRespond.class, headerUrlEncodeGW(domain,token),null, responseListener, errorListener);
    }
}
