package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.GlassVolume;

public class GlassVolumePayloadHandler extends PayloadHandler<GlassVolume> {

    public GlassVolumePayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Any length other than three bytes falls back to 100 for all three values.
     */
    @Override
    public GlassVolume call() throws Exception {
        byte[] bytes = getPayload();

        return bytes.length == 3 ?
                new GlassVolume(bytes[0], bytes[1], bytes[2], true) :
                new GlassVolume(100, 100, 100, true);
    }
}
