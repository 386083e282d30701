/*
 * Sends command 0xE9 with an empty payload; instances hold no state and are all alike.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassCameraCoprocessorVersionRequest extends Request {

    public GlassCameraCoprocessorVersionRequest() {
        super((byte) 0xE9);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
