/*
 * Public-field record of one NFC tag; isCheckedDelete marks it for ListNFCModel's deletion filter.
 */
package com.talmedex.nfc_app.model;

public class NFCModel {
    public String key;
    public String name;
    public String use;
    public static final String NFC_USE_YES = "y";
    public static final String NFC_USE_NO = "n";
    public boolean isChecked;
    public boolean isCheckedDelete;
}
