/*
 * Holds the NFC tag list reply and converts it for the app: getData walks rows, sets each tag's
 * isChecked from its use flag and collects the tags into a ListNFCModel.
 */
package com.talmedex.nfc_app.service.client.nfc_new_api;

import com.talmedex.nfc_app.model.ListNFCModel;
import com.talmedex.nfc_app.model.NFCModel;
import com.talmedex.nfc_app.service.client.IBGetNFCResponse;

import java.util.List;

/**
 * NFC tag list reply.
 */
public class GetNFCResponse implements IBGetNFCResponse {
    private boolean success;
    private List<NFCModel> rows;

    public boolean isSuccess() {
        return success;
    }

    @Override
    public ListNFCModel getData() {
        // The NFCModel objects are changed in place and added as they are, so rows and the result
        // share them. A null rows gives an empty list, and success is not consulted.
        ListNFCModel response = new ListNFCModel();
        if (rows != null){
            for (int i = 0; i< rows.size(); i++){
                NFCModel nfcModel = rows.get(i);
                // A tag counts as enabled unless it is explicitly marked "n"
                nfcModel.isChecked = nfcModel.use == null || !nfcModel.use.equals("n");
                response.add(nfcModel);
            }
        }
        return response;
    }

    public void setData(List<NFCModel> rows) {
        this.rows = rows;
    }
}
