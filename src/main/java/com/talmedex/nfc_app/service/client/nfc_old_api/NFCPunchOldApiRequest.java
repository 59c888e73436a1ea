/*
 * Builds a Volley GET that records an NFC punch for a PunchModel and parses the reply into
 * PunchOldApiResponse through GsonRequest. The convenience constructor takes the whole URL from
 * TimePunchApi.buildNFCPunchAPI(context, punchModel), sends url-encoded headers and passes null
 * params, so no body is sent. The private helpers build a string map of device id, user id, punch
 * mode and a percent-encoded tag name.
 */
package com.talmedex.nfc_app.service.client.nfc_old_api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.model.PunchModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.PunchOldApiResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.utils.DeviceIdUtils;
import com.talmedex.nfc_app.utils.NfcHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NFCPunchOldApiRequest extends GsonRequest<PunchOldApiResponse> {
    public NFCPunchOldApiRequest(int method, String url, Class<PunchOldApiResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<PunchOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    public NFCPunchOldApiRequest(Context context, PunchModel punchModel, Response.Listener<PunchOldApiResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET,
                TimePunchApi.buildNFCPunchAPI(context,punchModel),
                PunchOldApiResponse.class,
                headerUrlEncode(),null,
                responseListener,
                errorListener);
    }


    /**
     * URLEncoder writes spaces as "+", and the replace turns each one into "%20", so a tag named
     * "Main Door" becomes "Main%20Door". If UTF-8 is reported unsupported, the raw name is
     * returned unencoded. getTagname() must not be null, since toString is called on it in both
     * branches.
     */
    private static final String buildPostTag(Context context, PunchModel punchModel) {
        String tag;
        try {
            tag = URLEncoder.encode(punchModel.getTagname().toString(), "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            tag = punchModel.getTagname().toString();
        }

        return tag;
    }


    /**
     * Fills the keys deviceid, id, mode and tag. The tag value arrives already percent-encoded
     * from buildPostTag.
     */
    private static final Map<String, String> buildParam(Context context, PunchModel punchModel) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceid", DeviceIdUtils.getDeviceId(context));
        params.put("id", getUserId(context));
        params.put("mode", NfcHelper.punchModeToField(punchModel));
        params.put("tag", buildPostTag(context,punchModel));


        return params;
    }



}
