/*
 * Sends command 0x84 with the caller's array as the payload.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public class AppSendInfraredCodeRequest extends Request {

    private byte[] code;

    public AppSendInfraredCodeRequest(byte[] code) {
        super((byte) 0x84);
        this.code = code;
    }

    @Override
    public byte[] getPayload() {
        // This is the same reference that was passed in, so later edits to that array change the
        // payload.
        return code;
    }

}
