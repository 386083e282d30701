/*
 * Sends command 0x89; getPayload wraps the mode byte in a new one-byte array on every call.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public class AppSendRecordRequest extends Request {
    private byte mode;

    public AppSendRecordRequest(byte mode) {
        super((byte) 0x89);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode};
    }
}
