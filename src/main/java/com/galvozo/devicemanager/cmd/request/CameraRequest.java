/*
 * Sends command 0xF3 with the mode byte as its one-byte payload, built fresh on each getPayload
 * call.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class CameraRequest extends Request {

    private final byte mode;

    public CameraRequest(byte mode) {
        super((byte) 0xF3);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode};
    }

}
