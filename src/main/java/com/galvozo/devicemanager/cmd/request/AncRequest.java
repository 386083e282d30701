/*
 * Builds the 0x35 noise-control request as a tag-value payload. Each static factory fills exactly
 * one of four fields (mode, noise level, transparency level or fade) and leaves the other three
 * null. The private constructor assigns the fields and then calls generatePayload. getPayload only
 * returns that stored result, so the payload is fixed once the object exists.
 */
package com.galvozo.devicemanager.cmd.request;

import java.util.HashMap;
import java.util.Map;

/**
 * ANC 请求
 */
public final class AncRequest extends TlvRequest {

    /** 开启/关闭降噪/通透 */
    public static final byte ANC_MODE = 0x01;
    /**
     * ANC_MODE参数
     */
    public static final byte ANC_MODE_OFF = 0x00;
    public static final byte ANC_MODE_ON = 0x01;
    public static final byte ANC_MODE_TRANSPARENCY = 0x02;

    /** 降噪强度 */
    public static final byte ANC_NC_LEVEL = 0x02;
    /** 通透强度 */
    public static final byte ANC_TRANSPARENCY_LEVEL = 0x03;
    public static final byte ANC_FADE = 0x04;

    private final Byte ancMode;
    private final Byte ncLevel;
    private final Byte transparencyLevel;
    private final Boolean enableFade;

    /**
     * Private, so callers must go through the factories, which guarantee that only one field is
     * non-null.
     */
    private AncRequest(Byte ancMode, Byte ncLevel, Byte transparencyLevel,
                       Boolean enableFade) {
        super((byte) 0x35);
        this.ancMode = ancMode;
        this.ncLevel = ncLevel;
        this.transparencyLevel = transparencyLevel;
        this.enableFade = enableFade;
        generatePayload();
    }

    public static AncRequest modeRequest(byte mode) {
        return new AncRequest(mode, null, null, null);
    }

    public static AncRequest ncLevelRequest(byte level) {
        return new AncRequest(null, level, null, null);
    }

    public static AncRequest transparencyLevel(byte level) {
        return new AncRequest(null, null, level, null);
    }

    public static AncRequest fadeRequest(boolean enable) {
        return new AncRequest(null, null, null, enable);
    }

    @Override
    protected Map<Byte, Object> getTlvObjectMap() {
        // All four tags are always put, with null values for the fields this instance did not set.
        return new HashMap<Byte, Object>() {{
            put(ANC_MODE, ancMode);
            put(ANC_NC_LEVEL, ncLevel);
            put(ANC_TRANSPARENCY_LEVEL, transparencyLevel);
            put(ANC_FADE, enableFade);
        }};
    }

    @Override
    public byte[] getPayload() {
        return getPreGeneratedPayload();
    }

}
