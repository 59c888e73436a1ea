package com.talmedex.nfc_app.service.client.model;

/**
 * A Wi-Fi access point: its SSID and BSSID (wifiName, wifiMac) as the server lists them, and the
 * states the screens show for it.
 */
public class WifiModel {
    private String wifiName;
    private String wifiMac;
    private boolean connected;
    private boolean selected;
    public boolean isCheckedDelete;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public String getWifiMac() {
        return wifiMac;
    }

    public void setWifiMac(String wifiMac) {
        this.wifiMac = wifiMac;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
