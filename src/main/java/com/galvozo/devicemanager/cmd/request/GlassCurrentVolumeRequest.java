/*
 * Sends command 0x8E with an empty payload; instances carry no state.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public class GlassCurrentVolumeRequest extends Request {

    public GlassCurrentVolumeRequest() {
        super((byte) 0x8E);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
