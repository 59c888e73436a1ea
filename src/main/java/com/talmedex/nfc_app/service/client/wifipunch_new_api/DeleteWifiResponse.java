/*
 * Holds the numeric code that Gson fills by reflection from the delete reply.
 */
package com.talmedex.nfc_app.service.client.wifipunch_new_api;

public class DeleteWifiResponse {

    public DeleteWifiResponse() {
    }


    private  int code;
    public int getCode(){
        return code;
    }
}
