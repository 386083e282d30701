/*
 * Builds opcode 0x33 TLV payloads through static factories, each filling only the fields for its
 * action and leaving the rest null. The constructor converts the fields into the payload once, and
 * null fields are left out, so a request carries only the tags its factory set.
 */
package com.galvozo.devicemanager.cmd.request;

import java.util.HashMap;
import java.util.Map;

public class MultipointRequest extends TlvRequest {
    /**
     * Boxed Boolean so that null can mean no status field, while false is still sent as the value
     * 0.
     */
    private final Boolean enable;
    private final byte[] addressToConnect;
    private final byte[] addressToDisconnect;
    private final byte[] addressToUnpair;

    private MultipointRequest(Boolean enable, byte[] addressToConnect, byte[] addressToDisconnect, byte[] addressToUnpair) {
        super((byte) 0x33);
        this.enable = enable;
        this.addressToConnect = addressToConnect;
        this.addressToDisconnect = addressToDisconnect;
        this.addressToUnpair = addressToUnpair;
        // Must run after the four fields are assigned, because the map built in getTlvObjectMap
        // reads them.
        generatePayload();
    }

    public static MultipointRequest enableRequest(boolean enable) {
        return new MultipointRequest(enable, null, null, null);
    }

    /**
     * Sends two fields: status 0 and the given address under the disconnect tag.
     */
    public static MultipointRequest disableRequest(byte[] addressToDisable) {
        return new MultipointRequest(false, null, addressToDisable, null);
    }

    public static MultipointRequest connectRequest(byte[] addressToConnect) {
        return new MultipointRequest(null, addressToConnect, null, null);
    }

    public static MultipointRequest disconnectRequest(byte[] addressToDisconnect) {
        return new MultipointRequest(null, null, addressToDisconnect, null);
    }

    public static MultipointRequest unpairRequest(byte[] addressToUnpair) {
        return new MultipointRequest(null, null, null, addressToUnpair);
    }

    @Override
    protected Map<Byte, Object> getTlvObjectMap() {
        return new HashMap<Byte, Object>() {{
            put(MULTIPOINT_STATUS, enable);
            put(MULTIPOINT_CONNECT, obfuscateAddress(addressToConnect));
            put(MULTIPOINT_DISCONNECT, obfuscateAddress(addressToDisconnect));
            put(MULTIPOINT_UNPAIR, obfuscateAddress(addressToUnpair));
        }};
    }

    private byte[] obfuscateAddress(byte[] source) {
        // Returns a new six-byte array holding each source byte XORed with 0xAD. A shorter source
        // leaves trailing zeros, and a source longer than six bytes makes the loop throw
        // ArrayIndexOutOfBoundsException.
        if (source == null) return null;
        byte[] result = new byte[6];
        for (int i = 0; i < source.length; i++) {
            result[i] = (byte) ((source[i] & 0xFF) ^ 0xAD);
        }
        return result;
    }

    @Override
    public byte[] getPayload() {
        return getPreGeneratedPayload();
    }

    public static final byte MULTIPOINT_STATUS = 0x01;
    public static final byte MULTIPOINT_CONNECT = 0x02;
    public static final byte MULTIPOINT_DISCONNECT = 0x03;
    public static final byte MULTIPOINT_UNPAIR = 0x04;
}
