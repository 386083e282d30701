/*
 * Wraps caller-supplied bytes as a request under a fixed command code; getPayload returns that
 * same array, not a copy.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class WeChatPayCertificationRequest extends Request {

    private final byte[] data;

    public WeChatPayCertificationRequest(byte[] data) {
        super((byte) -11);
        this.data = data;
    }

    @Override
    public byte[] getPayload() {
        return data;
    }
}
