/*
 * Builds an opcode 0xe6 payload of four tag-length-value fields (mode, SSID, password and channel)
 * with tags 1 to 4 in that order.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.charset.StandardCharsets;

public final class GlassWifiConfigRequest extends Request {
    public byte mode;
    public String ssid;
    public String password;
    public int channel;

    public GlassWifiConfigRequest(byte mode, String ssid, String password, int channel) {
        super((byte) 0xe6);
        this.mode = mode;
        this.ssid = ssid;
        this.password = password;
        this.channel = channel;
    }

    @Override
    public byte[] getPayload() {
        byte[] ssidBytes = this.ssid.getBytes(StandardCharsets.UTF_8);
        byte[] passwordBytes = this.password.getBytes(StandardCharsets.UTF_8);
        // Fixed overhead is 10 bytes: three each for the mode and channel fields, plus a tag byte
        // and a length byte each for SSID and password. For a 4-byte SSID and an 8-byte password
        // the array is 22 bytes.
        byte[] payload = new byte[ssidBytes.length + 5 * 2 + passwordBytes.length];
        payload[0] = 1; // mode tag
        payload[1] = 1; // mode length
        payload[2] = this.mode;
        payload[3] = 2; // SSID tag
        // Each length and the channel take one byte, so only their low eight bits are sent; the
        // other offsets follow from these lengths.
        payload[4] = (byte) ssidBytes.length;
        System.arraycopy(ssidBytes, 0, payload, 5, ssidBytes.length);
        payload[5 + ssidBytes.length + 0] = 3; // password tag
        payload[5 + ssidBytes.length + 1] = (byte) passwordBytes.length;
        System.arraycopy(passwordBytes, 0, payload, 5 + ssidBytes.length + 2, passwordBytes.length);
        payload[5 + ssidBytes.length + 2 + passwordBytes.length + 0] = 4; // channel tag
        payload[5 + ssidBytes.length + 2 + passwordBytes.length + 1] = 1; // channel length
        payload[5 + ssidBytes.length + 2 + passwordBytes.length + 2] = (byte) this.channel;
        return payload;
    }

    public static final byte MODE_STATION = 0;
    public static final byte MODE_AP = 1;
}
