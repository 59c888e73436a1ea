/*
 * Builds a Volley POST to the base NFC endpoint that saves the checked state of a list of NFC tags
 * and parses the reply into BaseModelResponse through GsonRequest. The convenience constructor
 * sends url-encoded headers and a form body of user id, mode "set" and one encoded string that
 * describes every tag in listNFCModel. buildParam runs during the super call and in turn calls
 * buildPostTag, so both must stay static.
 */
package com.talmedex.nfc_app.service.client.nfc_old_api;

import android.content.Context;

import com.android.volley.Request;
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

public class SetNFCOldApiRequest extends GsonRequest<BaseModelResponse> {
    private static final String TAG="SetNFCOldApiRequest";
    public SetNFCOldApiRequest(int method, String url, Class<BaseModelResponse> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<BaseModelResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, listener, errorListener);
    }

    public SetNFCOldApiRequest(Context context, ListNFCModel listNFCModel, Response.Listener<BaseModelResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.POST, TimePunchApi.buildBaseNFCApi(),
                BaseModelResponse.class,
                headerUrlEncode(),buildParam(context,listNFCModel),
                responseListener,
                errorListener);
    }


    // Each tag is sent as "key|y/n|name", tags separated by commas
    private static String buildPostTag(Context context,ListNFCModel listNFCModel) {
        // With two tags, key 1 checked and named "Front Door" and key 2 unchecked and named
        // "Back", the buffer holds "1|y|Front Door,2|n|Back". An empty list leaves it as "".
        StringBuffer tag=new StringBuffer();
        for (int i=0; i<listNFCModel.getSize();i++) {
            NFCModel nfcModel = listNFCModel.get(i);
            tag.append(nfcModel.key).append("|").append(nfcModel.isChecked?"y":"n").append("|").append(nfcModel.name);
            // The comma is written only before a following entry, so the string never ends with a
            // separator.
            if (i<listNFCModel.getSize()-1) tag.append(",");
        }
        String ret;
        try {
            // The example above encodes to "1%7Cy%7CFront%20Door%2C2%7Cn%7CBack". The replace
            // converts URLEncoder's "+" for spaces into "%20". On UnsupportedEncodingException the
            // unencoded string is sent instead.
            ret = URLEncoder.encode(tag.toString(), "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            ret = tag.toString();
        }

        return ret.toString();
    }


    private static final Map<String,String> buildParam(Context context,ListNFCModel listNFCModel) {
        Map<String,String> params=new HashMap<>();

        params.put("id", getUserId(context));
        params.put("mode","set");
        params.put("tag",buildPostTag(context,listNFCModel));


        return params;
    }

}
