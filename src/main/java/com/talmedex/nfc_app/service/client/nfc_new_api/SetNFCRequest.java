/*
 * Saves the whole NFC tag list with a single POST to buildBaseNFCApi, using the shared URL-encoded
 * headers. buildParam packs every tag and its enabled flag into one encoded tag string, sent with
 * the user id and mode "set". The reply is read as BaseModelResponse, so the listener sees only a
 * status code.
 */
package com.talmedex.nfc_app.service.client.nfc_new_api;

import android.content.Context;

import com.android.volley.Response;
import com.talmedex.nfc_app.model.ListNFCModel;
import com.talmedex.nfc_app.model.NFCModel;
import com.talmedex.nfc_app.service.client.TimePunchApi;
import com.talmedex.nfc_app.service.client.model.BaseModelResponse;
import com.talmedex.nfc_app.service.manager.GsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SetNFCRequest extends GsonRequest<BaseModelResponse> {
    private static final String TAG = "SetNFCRequest";
    public SetNFCRequest(int method, String url, Class<BaseModelResponse> clazz, Map<String, String> headers, Map<String, String> params,
           Response.Listener<BaseModelResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, clazz, headers, params, listener, errorListener);
    }

    public SetNFCRequest(Context context, ListNFCModel listNFCModel, Response.Listener<BaseModelResponse> listener, Response.ErrorListener errorListener) {
        // buildParam runs inside the super call's arguments, which is why it and buildPostTag are
        // static.
        super(Method.POST, TimePunchApi.buildBaseNFCApi(), BaseModelResponse.class, headerUrlEncode(), buildParam(context, listNFCModel), listener, errorListener);
    }

    // Builds "key|y/n|name" entries joined by commas, URL-encoded
    private static String buildPostTag(Context context, ListNFCModel model){
        StringBuffer stringBuffer = new StringBuffer();
        for (int i =0; i< model.getSize(); i++){
            NFCModel nfcModel = model.get(i);
            // isChecked true writes "y" and false writes "n". Example: key "A1" checked named
            // "Gate" and key "B2" unchecked named "Dock" give "A1|y|Gate,B2|n|Dock".
            stringBuffer.append(nfcModel.key +"|" + (nfcModel.isChecked ? "y": "n") + "|" + nfcModel.name);
            // The comma goes only between entries, so there is no trailing comma; an empty list
            // yields an empty string.
            if (i < model.getSize()-1){
                stringBuffer.append(",");
            }
        }

        String data = "";
        try {
            // URLEncoder also encodes '|' as %7C and ',' as %2C, so the example becomes
            // "A1%7Cy%7CGate%2CB2%7Cn%7CDock"; the '+' it writes for spaces is swapped for %20.
            data = URLEncoder.encode(stringBuffer.toString(), "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            data = stringBuffer.toString();
        }
        return data.toString() ;
    }

    private static final Map<String, String> buildParam(Context context, ListNFCModel model){
        Map<String, String> params = new HashMap<>();
        // The user id comes from the inherited getUserId, read from the context when the request
        // is built.
        params.put("id", getUserId(context));
        params.put("mode", "set");
        params.put("tag", buildPostTag(context, model));

        return params;
    }
}
