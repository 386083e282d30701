/*
 * Sends command 0xE7 with an empty payload; instances carry no state.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassFileManageRequest extends Request {

    public GlassFileManageRequest() {
        super((byte) 0xE7);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
