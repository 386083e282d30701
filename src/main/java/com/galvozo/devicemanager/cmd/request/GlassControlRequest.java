/*
 * Builds the 0xFB control request as a single tag-value pair of keyType and the value bytes; the
 * payload is generated once in the constructor and returned as is by getPayload.
 */
package com.galvozo.devicemanager.cmd.request;

import java.util.HashMap;
import java.util.Map;

public class GlassControlRequest extends TlvRequest {

    public static final byte COMMAND_GLASS_CONTROL_START = 0x02;
    public static final byte COMMAND_GLASS_CONTROL_STOP = 0x03;

    private final byte keyType;
    private final byte[] value;

    public GlassControlRequest(byte keyType, byte[] value) {
        super((byte) 0xFB);
        this.keyType = keyType;
        this.value = value;
        generatePayload();
    }

    @Override
    public byte[] getPayload() {
        return getPreGeneratedPayload();
    }

    @Override
    protected Map<Byte, Object> getTlvObjectMap() {
        return new HashMap<Byte, Object>() {{
            put(keyType, value);
        }};
    }
}
