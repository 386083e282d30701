package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.SpaceInfoMode;

public class SpaceInfoPayloadHandler extends PayloadHandler<SpaceInfoMode> {

    public SpaceInfoPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Requires exactly 8 bytes, read as two little-endian 32-bit ints. Any other length gives
     * null.
     */
    @Override
    public SpaceInfoMode call() throws Exception {
        byte[] bytes = getPayload();
        return bytes.length == 8 ?
                new SpaceInfoMode(((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF),
                        ((bytes[7] & 0xFF) << 24) | ((bytes[6] & 0xFF) << 16) | ((bytes[5] & 0xFF) << 8) | (bytes[4] & 0xFF)) :
                null;
    }
}
