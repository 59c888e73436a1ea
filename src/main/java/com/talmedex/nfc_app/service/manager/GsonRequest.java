package com.talmedex.nfc_app.service.manager;

import android.content.Context;

import com.a.a.j;
import com.a.a.l;
import com.a.a.m;
import com.a.a.o;
import com.a.a.q;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.TraceLogger;
import com.talmedex.nfc_app.utils.UiHelper;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GsonRequest<T> extends m<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private Map<String, String> headers;
    private final o.b<T> listener;
    private Map<String, String> params;

    public GsonRequest(int method, String url, Class<T> clazz,
                       Map<String, String> headers, Map<String, String> params, o.b<T> listener, o.a_2 errorListener) {
        super(method, url, errorListener);

        this.params = params;
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;

        setRetryPolicy(new com.a.a.d(60000, 0, 1.0F));
    }

    @Override
    public Map<String, String> getHeaders() {
        if (headers == null) {
            headers = Collections.emptyMap();
        }
        return headers;
    }

    @Override
    protected Map<String, String> getParams() {
        if (params != null)
            return params;
        else
            return super.getParams();
    }

    @Override
    protected void deliverResponse(T response) {
        listener.a(response);
    }

    @Override
    protected o<T> parseNetworkResponse(j response) {
        String json = "";
        try {
            json = new String(response.b, com.a.a.a.d.a(response.c));
            TraceLogger.logVerbose("response", json);
            return o.a(gson.fromJson(json, clazz),
                    com.a.a.a.d.a(response));
        } catch (UnsupportedEncodingException e) {
            return o.a(new l(e));
        } catch (JsonSyntaxException e) {
            return o.a(new GsonParseError(e, json));
        }
    }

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

    public static String getDomain(Context context) {
        return AppPreferences.getLastDomain();
    }

    public static String getUserId(Context context) {
        return AppPreferences.getLastUsername();
    }

    @Override
    public q getRetryPolicy() {
        q retryPolicy = new com.a.a.d(30000, 0, 1.0f);
        return retryPolicy;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }
}
