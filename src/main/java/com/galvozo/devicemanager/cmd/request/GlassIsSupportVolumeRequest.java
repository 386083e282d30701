/*
 * Sends command 0x8D with an empty payload; instances carry no state.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public class GlassIsSupportVolumeRequest extends Request {

    public GlassIsSupportVolumeRequest() {
        super((byte) 0x8D);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
