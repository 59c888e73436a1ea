package com.talmedex.nfc_app.service.client.nfc_old_api;

import com.talmedex.nfc_app.model.ListNFCModel;
import com.talmedex.nfc_app.model.NFCModel;
import com.talmedex.nfc_app.service.client.IBGetNFCResponse;

import java.util.List;

/**
 * Old-API NFC tag list reply: code 1 on success.
 */
public class GetNFCOldApiResponse implements IBGetNFCResponse {
    private int code;
    private List<NFCModel> data;

    public int getCode() {
        return code;
    }

    /**
     * Same as GetNFCResponse.getData: a tag counts as enabled unless it is marked "n".
     */
    @Override
    public ListNFCModel getData() {
        ListNFCModel response = new ListNFCModel();
        if (data != null) {
            for (NFCModel nfcModel : data) {
                nfcModel.isChecked = nfcModel.use == null || !nfcModel.use.equals("n");
                response.add(nfcModel);
            }
        }
        return response;
    }
}
