package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.MediaInfoMode;

public class MediaInfoPayloadHandler extends PayloadHandler<MediaInfoMode> {

    public MediaInfoPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Requires exactly 12 bytes, read as three little-endian 32-bit ints. Any other length gives
     * null.
     */
    @Override
    public MediaInfoMode call() throws Exception {
        byte[] bytes = getPayload();

        return bytes.length == 12 ?
                new MediaInfoMode(((bytes[3] & 0xFF) << 24) | ((bytes[2] & 0xFF) << 16) | ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF),
                        ((bytes[7] & 0xFF) << 24) | ((bytes[6] & 0xFF) << 16) | ((bytes[5] & 0xFF) << 8) | (bytes[4] & 0xFF),
                        ((bytes[11] & 0xFF) << 24) | ((bytes[10] & 0xFF) << 16) | ((bytes[9] & 0xFF) << 8) | (bytes[8] & 0xFF)) :
                null;
    }
}
