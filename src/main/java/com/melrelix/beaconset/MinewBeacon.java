/*
 * Holds one beacon's identifiers, signal strength, battery and flags, and converts them to and
 * from JSON with Gson. Setting the RSSI also recomputes the stored distance through a power-law
 * estimate rounded to two decimals. importJSON parses a separate instance and copies its fields
 * into this one.
 */
package com.melrelix.beaconset;

import com.google.gson.Gson;

public class MinewBeacon {
    private int battery;
    private String deviceId;
    private String uuid;
    private String major;
    private String minor;
    private String name;
    private String txpower;
    private int rssi;
    /**
     * Derived by setRssi, or -1 when the RSSI is 0; a later setDistance or importJSON overwrites
     * it.
     */
    private float distance;
    private boolean connectable;
    private boolean inRange;
    private String macAddress;
    /**
     * Only setAddTime writes this; importJSON leaves it unchanged, although exportJSON includes
     * it.
     */
    private long addTime;

    /*
       * 计算距离
       */
    private double calculateAccuracy(int rssi) {
        // An RSSI of 0 yields -1.0 as the estimate.
        if (rssi == 0) {
            return -1.0;
        }
        // Below 1.0 the first curve is used, otherwise the second; for example, -55 gives ratio
        // 1.0, so 0.89976 + 0.111 = 1.01076, which rounds to 1.01.
        double ratio = rssi * 1.0 / -55;

        if (ratio < 1.0) {
            return changeTwoDecimal_f(Math.pow(ratio, 10));
        } else {
            return changeTwoDecimal_f((0.89976) * Math.pow(ratio, 7.7095) + 0.111);
        }
    }

    // Rounds to two decimal places
    private double changeTwoDecimal_f(double pDouble) {
        // Rounds to hundredths, for example 1.01076 becomes 101 / 100 = 1.01, and then works on
        // its string form.
        String result = "" + (double) Math.round(pDouble * 100) / 100;
        int id = result.indexOf('.');
        if (id < 0) {
            id = result.length();
            result = result + ".";
        }

        // Pads with zeros to two digits after the point, so 1.5 becomes "1.50"; parsing it back
        // gives the same value, so only the rounding changes the number.
        int count = result.length() - 1;
        while (count <= id + 1) {
            result = result + "0";
            count = result.length() - 1;
        }

        return Double.parseDouble(result);
    }

    public MinewBeacon() {

    }

    public String exportJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public long getAddTime() {
        return addTime;
    }

    public int getBattery() {
        return battery;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public float getDistance() {
        return distance;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public String getTxpower() {
        return txpower;
    }

    public String getUuid() {
        return uuid;
    }

    public void importJSON(String sJSON) {
        Gson gson = new Gson();
        // Gson builds a new object, so its values are copied into this one; addTime is not copied.
        MinewBeacon minew = gson.fromJson(sJSON, this.getClass());
        this.uuid = minew.getUuid();
        this.major = minew.getMajor();
        this.minor = minew.getMinor();
        this.name = minew.getName();
        this.txpower = minew.getTxpower();
        this.deviceId = minew.getDeviceId();
        this.rssi = minew.getRssi();
        this.distance = minew.getDistance();
        this.battery = minew.getBattery();
        this.inRange = minew.isInRange();
        this.connectable = minew.isConnectable();
        this.macAddress = minew.getMacAddress();
    }

    public boolean isConnectable() {
        return connectable;
    }

    public boolean isInRange() {
        return inRange;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public void setInRange(boolean inRange) {
        this.inRange = inRange;
    }


    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        // Every RSSI update refreshes the distance, so calling setDistance after this replaces the
        // estimate.
        this.setDistance((float) calculateAccuracy(rssi));
    }

    public void setTxpower(String txpower) {
        this.txpower = txpower;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

}
