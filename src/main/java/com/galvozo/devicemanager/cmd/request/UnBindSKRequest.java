/*
 * Builds an unbind request holding a platform byte followed by a token, sent under the fixed
 * command code given to the Request base.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.ByteBuffer;

public class UnBindSKRequest extends Request {

    private byte platform;
    private  byte[] token;

    public UnBindSKRequest(byte platform, byte[] token) {
        super((byte) -125);
        this.platform = platform;
        this.token = token;
    }


    @Override
    public byte[] getPayload() {
        // The buffer is fixed at five bytes, so a token longer than four bytes makes put throw
        // BufferOverflowException, and a shorter one leaves trailing zero bytes.
        ByteBuffer bf = ByteBuffer.allocate(1+4);
        bf.put(platform);
        bf.put(token);
        return bf.array();
    }
}
