/*
 * Sends command 0xEF with an empty payload; instances carry no state.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassMediaFileCountRequest extends Request {

    public GlassMediaFileCountRequest() {
        super((byte) 0xEF);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
