/*
 * Sends command 0xB0 with the mode byte, given at construction, as its one-byte payload.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public class AIChatStateRequest extends Request {

    private final byte mode;

    public AIChatStateRequest(byte mode) {
        super((byte) 0xB0);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode};
    }

}
