/*
 * Builds the 0xF7 configuration request as a single tag-value pair, with keyType, such as one of
 * the constants here, as the tag and value as the raw bytes. The payload is generated once in the
 * constructor after both fields are set, and getPayload returns it unchanged.
 */
package com.galvozo.devicemanager.cmd.request;

import java.util.HashMap;
import java.util.Map;

public class GlassConfigRequest extends TlvRequest {

    public static final byte CONFIG_GLASS_BRIGHTNESS = (byte) 0x8C;
    public static final byte CONFIG_GLASS_VOLUME = (byte) 0x8E;
    public static final byte SET_SERVICE_AUTH_STATE = (byte) 0x8B;

    public static final byte GLASS_AUDIO_LIMIT_TIME = (byte) 0x83;
    public static final byte GLASS_VIDEO_LIMIT_TIME = (byte) 0x82;
    public static final byte GLASS_SCREEN_SWITCH = (byte) 0x9A;

    public static final byte GLASS_RESOLUTION = (byte) 0x93;

    private final byte keyType;
    private final byte[] value;

    public GlassConfigRequest(byte keyType, byte[] value) {
        super((byte) 0xF7);
        this.keyType = keyType;
        this.value = value;
        generatePayload();
    }

    @Override
    protected Map<Byte, Object> getTlvObjectMap() {
        // The map has only one entry, so the payload holds exactly one tag.
        return new HashMap<Byte, Object>() {{
            put(keyType, value);
        }};
    }

    @Override
    public byte[] getPayload() {
        return getPreGeneratedPayload();
    }
}
