/*
 * Sends opcode 0xb3 with a one-byte payload holding the mode given to the constructor, passed
 * through unchanged.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

/**
 * 翻译请求
 */
public class GlassTranslateRequest extends Request {
    private final byte mode;

    public GlassTranslateRequest(byte mode) {
        super((byte) 0xb3);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode};
    }
}
