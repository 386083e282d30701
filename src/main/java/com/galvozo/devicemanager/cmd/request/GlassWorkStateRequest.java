/*
 * Asks for the device work state using opcode 0xf6 with an empty payload.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

/**
 * 设备工作状态请求
 */
public class GlassWorkStateRequest extends Request {
    public GlassWorkStateRequest() {
        super((byte) 0xf6);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
