/*
 * Sends opcode 0xf4 carrying the one mode byte given to the constructor as its entire payload.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

/**
 * 再次验证请求
 */
public class RetryAuthRequest extends Request {
    private final byte mode;

    public RetryAuthRequest(byte mode) {
        super((byte) 0xf4);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode};
    }
}
