/*
 * Sends command 0x2A, whose payload is the one mode byte passed to the constructor.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

/**
 * 查找设备请求
 */
public final class FinderRequest extends Request {

    private final byte mode;

    public FinderRequest(byte mode) {
        super((byte) 0x2A);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode};
    }

}
