/*
 * Builds the 0x36 bass-engine request as a tag-value payload holding an on/off switch and a gain
 * byte. Each factory sets one of the two fields and leaves the other null. The constructor then
 * calls generatePayload, and getPayload returns that stored result.
 */
package com.galvozo.devicemanager.cmd.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 低音炮请求
 */
public final class BassEngineRequest extends TlvRequest {

    /** 低音炮增强开关 */
    public static final byte BASE_ENGINE_STATUS = 0x01;

    /** 低音炮增益 */
    public static final byte BASE_ENGINE_VALUE = 0x02;

    private final Boolean enable;
    private final Byte value;

    private BassEngineRequest(Boolean enable, Byte value) {
        super((byte) 0x36);
        this.enable = enable;
        this.value = value;
        generatePayload();
    }

    public static BassEngineRequest enableRequest(boolean enable) {
        return new BassEngineRequest(enable, null);
    }

    public static BassEngineRequest valueRequest(byte value) {
        return new BassEngineRequest(null, value);
    }

    @Override
    protected Map<Byte, Object> getTlvObjectMap() {
        // Both tags are put even when their value is null.
        return new HashMap<Byte, Object>() {{
            put(BASE_ENGINE_STATUS, enable);
            put(BASE_ENGINE_VALUE, value);
        }};
    }

    @Override
    public byte[] getPayload() {
        return getPreGeneratedPayload();
    }

}
