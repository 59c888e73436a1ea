/*
 * Requests the NFC tag list with a GET to the URL buildGetListDataAPI builds from "4". It sends
 * the headers from TimePunchApi.headerUrlEncodeGW(context) rather than the shared headerUrlEncode
 * set the GPS requests use, and no params. The parsed GetNFCResponse goes to the listener, which
 * can turn it into a ListNFCModel.
 */
package com.talmedex.nfc_app.service.client.nfc_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.util.HashMap;
import java.util.Map;

public class GetNFCRequest extends GsonRequest<GetNFCResponse> {
    public GetNFCRequest(int method, String url, Class<GetNFCResponse> clazz, Map<String, String> headers, Map<String, String> params,
                         Response.Listener<GetNFCResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public GetNFCRequest(Context context, Response.Listener<GetNFCResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, TimePunchApi.buildGetListDataAPI("4"), GetNFCResponse.class, TimePunchApi.headerUrlEncodeGW(context), null, listener, errorListener);
    }

    private static final Map<String, String> buildParam(Context context){
        Map<String, String> params = new HashMap<>();
        params.put("id", getUserId(context));
        params.put("mode", "list");
        return params;
    }
}
