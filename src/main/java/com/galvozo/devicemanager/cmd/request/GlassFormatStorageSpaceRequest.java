/*
 * Sends command 0xEB with an empty payload; instances carry no state.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassFormatStorageSpaceRequest extends Request {

    public GlassFormatStorageSpaceRequest() {
        super((byte) 0xEB);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
