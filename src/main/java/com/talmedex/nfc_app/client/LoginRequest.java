/*
 * Builds a Volley POST through GsonRequest. The reply body is parsed into a LoginResponse and
 * handed to the listener, and a failure goes to the error listener. The credentials and device
 * details are sent as form parameters.
 */
package com.talmedex.nfc_app.client;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.client.common.response.LoginResponse;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in to the groupware server of the given domain. A POST with the form headers, since there is
 * no session yet.
 */
public class LoginRequest extends GsonRequest<LoginResponse> {

    public LoginRequest(Context context, String domain, String userId, String password, String deviceUniqueId,
                        String deviceName, Response.Listener<LoginResponse> listener,
                        Response.ErrorListener errorListener) {
        // The domain selects the login URL and is also sent again in the form body.
        super(Method.POST, TimePunchApi.buildLoginApi(domain), LoginResponse.class, headerUrlEncode(),
                buildParams(domain, userId, password, deviceUniqueId, deviceName), listener, errorListener);
    }

    /**
     * The keys are the form field names the login endpoint receives; HashMap leaves their order
     * unspecified.
     */
    private static Map<String, String> buildParams(String domain, String userId, String password,
                                                   String deviceUniqueId, String deviceName) {
        Map<String, String> params = new HashMap<>();
        params.put("domain", domain);
        params.put("id", userId);
        params.put("password", password);
        params.put("device_id", deviceUniqueId);
        params.put("device_name", deviceName);
        return params;
    }
}
