package com.galvozo.devicemanager.models;

/**
 * One phone in the device's multipoint list: its address, its name and its connection status byte.
 */
public class SinglePoint {
    private final byte[] macAddress;
    private final String deviceName;
    private final byte status;

    public SinglePoint(byte[] macAddress, String deviceName, byte status) {
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.status = status;
    }

    public byte[] getMacAddress() {
        return macAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public byte getStatus() {
        return status;
    }
}
