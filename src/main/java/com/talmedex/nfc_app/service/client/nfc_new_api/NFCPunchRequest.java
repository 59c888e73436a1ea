/*
 * Sends an NFC punch as a POST. Static helpers build both the URL and the params from the same
 * PunchModel. The field name that NfcHelper.punchModeToField returns chooses the punch-out or
 * punch-in URL and also the tpseq sent.
 */
package com.talmedex.nfc_app.service.client.nfc_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.PunchModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.DeviceIdUtils;
import com.talmedex.nfc_app.utils.NfcHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NFCPunchRequest extends GsonRequest<PunchResponse> {

    public NFCPunchRequest(int method, String url, Class<PunchResponse> clazz, Map<String, String> headers, Map<String, String> params,
                              Response.Listener<PunchResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }


    public NFCPunchRequest(Context context, PunchModel model, Response.Listener<PunchResponse> listener, Response.ErrorListener errorListener) {
        // The helpers are static because they run inside the super call's arguments, before the
        // object exists.
        super(Method.POST, buildUrl(context, model), PunchResponse.class, TimePunchApi.headerUrlEncodeGW(context), buildParams(context, model), listener, errorListener);
    }

    private static final String buildUrl(Context context, PunchModel model){
        getDomain(context);

        // Only "endTime" selects the punch-out URL; any other value, null included, falls through
        // to punch-in.
        if ("endTime".equals(NfcHelper.punchModeToField(model))){
            return TimePunchApi.buildPunchOutAPI();
        }else{
            return TimePunchApi.buildPunchInAPI();
        }
    }

    private static final Map<String, String> buildParams(Context context, PunchModel model){
        Map<String, String> params = new HashMap<String, String>();
        String data = "";
        try {
            // URLEncoder writes spaces as '+', which become "%20": a tag named "Front Door" is
            // sent as "Front%20Door". If encoding fails, the raw name is sent.
            data = URLEncoder.encode(model.getTagname().toString(), "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            data = model.getTagname().toString();
        }

        params.put("check_type", "4");
        params.put("device_id", DeviceIdUtils.getDeviceId(context));
        params.put("tag", data);
        // tpseq is looked up for the same field name that chose the URL.
        params.put("tpseq", PunchNotifier.getTpseqForPunch(context, NfcHelper.punchModeToField(model)));
        return params;
    }
}
