/*
 * Holds the numeric code that Gson fills by reflection from the older API's delete reply.
 */
package com.talmedex.nfc_app.service.client.wifipunch_old_api;

public class DeleteWifiOldApiResponse {

    public DeleteWifiOldApiResponse() {
    }


    private  int code;
    public int getCode(){
        return code;
    }
}
