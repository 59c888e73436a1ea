/*
 * Sends a GPS punch as a GET and reads the reply as PunchOldApiResponse, the reply type the wifi
 * punch code also uses. The URL carries all the punch data, so callers only choose the mode and
 * the location model.
 */
package com.talmedex.nfc_app.service.client.gps_old_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.GPSModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.wifipunch_old_api.PunchOldApiResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class GPSPunchOldApiRequest extends GsonRequest<PunchOldApiResponse> {

    /**
     * General form that forwards method, URL, headers and params as given, for callers that need
     * something other than the GET built below.
     */
    public GPSPunchOldApiRequest(int method, String url, Class<PunchOldApiResponse> clazz, Map<String, String> headers, Map<String, String> params,
                              Response.Listener<PunchOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * mode and the model go into the URL through buildGPSPunchApi. No params map is sent, and
     * the headers are the shared URL-encoded set.
     */
    public GPSPunchOldApiRequest(Context context, String mode, GPSModel gpsModel, Response.Listener<PunchOldApiResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildGPSPunchApi(context, mode, gpsModel), PunchOldApiResponse.class, headerUrlEncode(), null, listener, errorListener);
    }

}
