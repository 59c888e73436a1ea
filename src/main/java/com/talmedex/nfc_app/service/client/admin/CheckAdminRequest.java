/*
 * Issues a parameterless GET to the admin-check endpoint from TimePunchApi, using the inherited
 * URL-encoded headers. It decodes the reply directly into CheckAdminModel rather than into a
 * separate response wrapper.
 */
package com.talmedex.nfc_app.service.client.admin;

import android.content.Context;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.Map;

public class CheckAdminRequest extends GsonRequest<CheckAdminModel> {

    public CheckAdminRequest(int method, String url, Class<CheckAdminModel> clazz, Map<String, String> headers,
                             Map<String, String> params, Listener<CheckAdminModel> listener, ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    /**
     * Delegates to the full constructor with this(...), where sibling requests call super
     * directly; the result is the same. The context is not used.
     */
    public CheckAdminRequest(Context context, Listener<CheckAdminModel> listener, ErrorListener errorListener) {
        this(Method.GET, TimePunchApi.buildCheckAdminApi(), CheckAdminModel.class, headerUrlEncode(), null, listener, errorListener);
    }
}
