/*
 * Wraps one key and its byte value as a single TLV field under opcode 0xf8, except that a speed
 * query is sent as key 0x09 with length zero, whatever value was given.
 */
package com.galvozo.devicemanager.cmd.request;

import java.util.HashMap;
import java.util.Map;

/**
 * 眼镜文字配置请求
 */
public class GlassWordRequest extends TlvRequest {
    private final byte keyType;
    private final byte[] value;

    public GlassWordRequest(byte keyType, byte[] value) {
        super((byte) 0xf8);
        this.keyType = keyType;
        this.value = value;
        // Called last, after both fields are set, because getTlvObjectMap reads them; a null value
        // leaves the map empty and so gives an empty payload.
        generatePayload();
    }


    @Override
    protected Map<Byte, Object> getTlvObjectMap() {
        return new HashMap<Byte, Object>() {{
            put(keyType, value);
        }};
    }

    @Override
    public byte[] getPayload() {

        if (keyType == CONFIG_WORD_QUERY_SPEED) {
            return new byte[]{CONFIG_WORD_QUERY_SPEED, 0}; // 长度
        }
        return getPreGeneratedPayload();
    }


    public static final byte CONFIG_WORD_LENGTH = 0x01; // 长度字段
    public static final byte CONFIG_WORD_CONTENT = 0x02;
    public static final byte CONFIG_WORD_QUERY_SPEED = 0x09;
    public static final byte CONFIG_WORD_SET_SPEED = 0x0a;


}
