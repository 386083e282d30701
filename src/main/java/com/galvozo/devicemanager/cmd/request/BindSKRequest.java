/*
 * Sends command 0x80 with the platform byte followed by the token.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.ByteBuffer;

public class BindSKRequest extends Request {

    private byte platform;
    private byte[] token;

    public BindSKRequest(byte platform, byte[] token) {
        super((byte) 0x80);
        this.platform = platform;
        this.token = token;
    }

    @Override
    public byte[] getPayload() {
        // The buffer is fixed at five bytes, so a four-byte token fills it, a shorter one leaves
        // trailing zeros, and a longer one throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.put(platform);
        buffer.put(token);
        return buffer.array();
    }
}
