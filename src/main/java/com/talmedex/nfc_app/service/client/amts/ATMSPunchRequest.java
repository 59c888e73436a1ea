/*
 * Posts an AMTS punch to the save endpoint from TimePunchApi and parses the reply as
 * ATMSPunchResponse. The convenience constructor flattens a DataAMTSModel and the device ID into a
 * string map through buildParams. It also takes its headers from
 * TimePunchApi.headerUrlEncodeGW(context), so a valid Context must exist before the request is
 * built. Both the body and the headers are computed at construction time, not when the request is
 * sent.
 */
package com.talmedex.nfc_app.service.client.amts;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.talmedex.nfc_app.model.DataAMTSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;
import com.talmedex.nfc_app.utils.DeviceIdUtils;

import java.util.HashMap;
import java.util.Map;

public class ATMSPunchRequest extends GsonRequest<ATMSPunchResponse> {

    public ATMSPunchRequest(int method, String url, Class clazz, Map headers, Map params, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public ATMSPunchRequest(Context context, DataAMTSModel dataAMTSModel, Response.Listener listener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, TimePunchApi.buildATMSSaveAPI(), ATMSPunchResponse.class, TimePunchApi.headerUrlEncodeGW(context),
                buildParams(dataAMTSModel, context), listener, errorListener);
    }

    /**
     * The optional selections (punch type, branch and work type) send their code, or an empty
     * string when unset, so those keys are always present. ot falls back to an empty string the
     * same way.
     */
    public static HashMap<String, String> buildParams(DataAMTSModel dataAMTSModel, Context context) {
        String deviceId = DeviceIdUtils.getDeviceId(context);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("status", dataAMTSModel.getPunchType() != null ? dataAMTSModel.getPunchType().getCode() : "");
        params.put("code", dataAMTSModel.getBranch() != null ? dataAMTSModel.getBranch().getCode() : "");
        params.put("work", dataAMTSModel.getWorkType() != null ? dataAMTSModel.getWorkType().getCode() : "");
        params.put("ot", dataAMTSModel.getOt() != null ? dataAMTSModel.getOt() : "");
        // type, pseq and gps are fixed literals on every punch sent through this path.
        params.put("type", "2");
        // memo, rating and business are copied as the model returns them, with no empty-string
        // fallback.
        params.put("memo", dataAMTSModel.getMemo());
        params.put("pseq", "");
        params.put("device", deviceId);
        params.put("gps", "1");
        params.put("rating", dataAMTSModel.getRating());
        params.put("business", dataAMTSModel.getBusiness());
        // The product key is added only when a product bean is set, so it can be missing from the
        // map entirely.
        if (dataAMTSModel.getManageProductBean() != null) {
            params.put("product", dataAMTSModel.getManageProductBean().getCode());
        }

        return params;
    }
}
