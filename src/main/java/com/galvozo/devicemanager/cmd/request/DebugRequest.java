/*
 * Builds the 0xFC debug request as one tag-value pair, whose tag is mode and whose value is the
 * value byte, generated once in the constructor.
 */
package com.galvozo.devicemanager.cmd.request;

import java.util.HashMap;
import java.util.Map;

public class DebugRequest extends TlvRequest {

    public static final byte DEBUG_ECHO_TEST = 0x11;
    public static final byte DEBUG_BUTTON_TEST = 0x12;
    public static final byte DEBUG_MICROPHONE_TEST = 0x15;
    public static final byte DEBUG_SECRET_KEY = 0x21;
    public static final byte DEBUG_EQ = 0x22;

    private final byte mode;
    private final byte value;

    public DebugRequest(byte mode, byte value) {
        super((byte) 0xFC);
        this.mode = mode;
        this.value = value;
        generatePayload();
    }

    @Override
    protected Map<Byte, Object> getTlvObjectMap() {
        return new HashMap<Byte, Object>() {{
            put(mode, value);
        }};
    }

    @Override
    public byte[] getPayload() {
        // For DEBUG_EQ the value is ignored, and the fixed pair {0x22, 0} is sent instead of the
        // pre-generated payload.
        if (mode == DEBUG_EQ) {
            return new byte[]{DEBUG_EQ, 0};
        } else {
            return getPreGeneratedPayload();
        }
    }
}
