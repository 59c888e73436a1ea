/*
 * A Volley request that decodes the response body as JSON into a given class with Gson and hands
 * the object to a listener. It also has static helpers for header maps and for stored login
 * values. Requests send form-encoded parameters, wait up to 60 seconds and are not retried.
 * Invalid JSON becomes a GsonParseError that keeps the body text.
 */
package com.talmedex.nfc_app.service.manager;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.UiHelper;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<T> extends Request<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private Map<String, String> headers;
    private final Response.Listener<T> listener;
    private Map<String, String> params;

    public GsonRequest(int method, String url, Class<T> clazz,
                       Map<String, String> headers, Map<String, String> params, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.params = params;
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;

        // A timeout of 60000 ms, zero retries and a backoff multiplier of 1.0 mean a timed-out
        // request fails once without being resent.
        setRetryPolicy(new com.android.volley.DefaultRetryPolicy(60000, 0, 1.0F));
    }

    @Override
    public Map<String, String> getHeaders() {
        // A null map is replaced with an empty immutable map, which is stored so later calls reuse
        // it.
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // With no params, the parent's result is used; Volley's default returns null, so no body
        // is sent.
        if (params != null)
            return params;
        else
            return super.getParams();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String json = "";
        try {
            // The charset comes from the Content-Type header, with Volley's default used when none
            // is given. An empty body parses to null, so listeners can receive null.
            json = new String(response.data, com.android.volley.toolbox.HttpHeaderParser.parseCharset(response.headers));
            TraceLogger.logVerbose("response", json);
            return Response.success(gson.fromJson(json, clazz),
                    com.android.volley.toolbox.HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new GsonParseError(e, json));
        }
    }

    /**
     * Builds headers for session calls: one cookie carries both keys, the user agent is fixed, and
     * mlang comes from UiHelper.
     */
    public static Map<String, String> headerUrlEncodeGW(String tokenKey, String gwkey) {
        Map<String, String> params = new HashMap<>();
        params.put("Cookie", "hmail_key=" + tokenKey + "; HANBIRO_GW=" + gwkey);
        params.put("User-Agent", "Android APP_EXAMPLECORP_2.0.0.2");
        params.put("mlang", UiHelper.getSupportedLanguage());
        return params;
    }

    public static Map<String, String> headerUrlEncode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", "application/x-www-form-urlencoded");
        return params;
    }

    /**
     * Ignores the context argument and reads the value from preferences; getUserId works the same
     * way.
     */
    public static String getDomain(Context context) {
        return AppPreferences.getLastDomain();
    }

    public static String getUserId(Context context) {
        return AppPreferences.getLastUsername();
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return super.getRetryPolicy();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }
}
