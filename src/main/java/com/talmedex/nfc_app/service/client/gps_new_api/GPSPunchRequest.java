/*
 * Builds a POST punch request from a GPS location. buildUrl picks the punch-out or punch-in
 * endpoint from type. buildParams encodes the place name, trims the current distance to two
 * decimals, and adds the device id and a sequence value that PunchNotifier returns for the same
 * type. Headers come from TimePunchApi for the context, and the reply is a PunchResponse imported
 * from another package.
 */
package com.talmedex.nfc_app.service.client.gps_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.wifipunch_new_api.PunchResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.ui.base.PunchNotifier;
import com.talmedex.nfc_app.utils.DeviceIdUtils;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class GPSPunchRequest extends GsonRequest<PunchResponse> {

    public GPSPunchRequest(int method, String url, Class<PunchResponse> clazz,
                           Map<String, String> headers, Map<String, String> params,
                           Response.Listener<PunchResponse> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public GPSPunchRequest(Context context,
                           final String type,
                           GPSModel model,
                           Response.Listener<PunchResponse> listener,
                           Response.ErrorListener errorListener) {
        super(Method.POST,
                buildUrl(context, type),
                PunchResponse.class,
                TimePunchApi.headerUrlEncodeGW(context),
                buildParams(model, context, type),
                listener,
                errorListener);
    }

    /**
     * Only the exact, case-sensitive string "endTime" selects punch-out; any other value,
     * including null, selects punch-in.
     */
    private static final String buildUrl(Context context, final String type) {
        if ("endTime".equals(type)) {
            return TimePunchApi.buildPunchOutAPI();
        } else {
            return TimePunchApi.buildPunchInAPI();
        }
    }

    /**
     * check_type is always the literal "6".
     */
    private static Map<String, String> buildParams(GPSModel model, Context context, final String type) {
        String nameEcnode = null;
        String rangCurrent = null;
        try {
            // URLEncoder turns each space into '+', and the chain then rewrites every '+' to
            // "%20": "Main Office" becomes "Main+Office" and then "Main%20Office". A literal plus
            // in the name is already "%2B" and is left as it is.
            nameEcnode = URLEncoder.encode(model.getName().toString(), "utf-8");
            nameEcnode = nameEcnode.replace(" ", "%20").replace("+", "%20");

            double rang_d = model.getRangeCurrent();
            // Rounds toward negative infinity at two decimals: 12.3456 becomes 1234.56, floors to
            // 1234 and ends as 12.34, while -1.234 ends as -1.24, not -1.23.
            rang_d = (Math.floor((rang_d * 100)) / 100);
            rangCurrent = String.valueOf(rang_d);
            TraceLogger.logDebug("GPSPunchRequest", "range == " + rangCurrent);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("check_type", "6");
        params.put("device_id", DeviceIdUtils.getDeviceId(context));
        params.put("gps", nameEcnode);
        params.put("rang", rangCurrent);
        // tpseq comes from PunchNotifier for the same type that chose the URL.
        params.put("tpseq", PunchNotifier.getTpseqForPunch(context, type));
        return params;
    }
}
