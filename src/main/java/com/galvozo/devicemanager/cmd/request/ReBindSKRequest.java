/*
 * Sends opcode 0x82 with a five-byte payload: the platform byte followed by the token bytes. A
 * token shorter than four bytes leaves zero bytes at the end, and the token must not exceed four
 * bytes.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.ByteBuffer;

/**
 * 重新绑定请求
 */
public class ReBindSKRequest extends Request {
    private byte platform;
    private byte[] token;

    public ReBindSKRequest(byte platform, byte[] token) {
        super((byte) 0x82);
        this.platform = platform;
        this.token = token;
    }


    @Override
    public byte[] getPayload() {

        ByteBuffer buffer = ByteBuffer.allocate(1 + 4);
        buffer.put(platform);
        buffer.put(token);
        return buffer.array();
    }


}
