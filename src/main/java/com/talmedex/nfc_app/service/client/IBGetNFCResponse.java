package com.talmedex.nfc_app.service.client;

import com.talmedex.nfc_app.model.ListNFCModel;

/**
 * An NFC tag list reply, old API or new.
 */
public interface IBGetNFCResponse {
    ListNFCModel getData();
}
