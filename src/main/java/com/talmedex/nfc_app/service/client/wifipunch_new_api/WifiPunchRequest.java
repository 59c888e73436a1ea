/*
 * Builds a Volley POST that records a Wi-Fi punch through the newer API and parses the reply into
 * PunchResponse through GsonRequest. The convenience constructor picks the punch-out URL when
 * punchType is "endTime" and the punch-in URL for any other value. It then sends gateway headers
 * from the context and a form body with check_type "5", the device id and a tpseq from
 * PunchNotifier.
 */
package com.talmedex.nfc_app.service.client.wifipunch_new_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

public class WifiPunchRequest extends GsonRequest<PunchResponse> {
    public WifiPunchRequest(int method, String url, Class<PunchResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<PunchResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    public WifiPunchRequest(Context context,String punchType, Response.Listener<PunchResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST,
                buildUrl(context, punchType),
                PunchResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),buildParams(context,punchType),
                responseListener,
                errorListener);
    }

    private static String buildUrl(Context context, String punchType) {
        getDomain(context);
        // The literal is on the left, so a null punchType takes the punch-in branch instead of
        // throwing.
        if ("endTime".equals(punchType)) {
            return TimePunchApi.buildPunchOutAPI();

        } else {
            return TimePunchApi.buildPunchInAPI();
        }


    }

    private static Map<String,String> buildParams(Context context,String punchType) {
        Map<String,String> params=new HashMap<>();

        params.put("check_type", "5");
        params.put("device_id", DeviceIdUtils.getDeviceId(context));
        // tpseq is looked up with the same punchType that chose the URL in buildUrl.
        params.put("tpseq", PunchNotifier.getTpseqForPunch(context,punchType));

        return params;
    }
}
