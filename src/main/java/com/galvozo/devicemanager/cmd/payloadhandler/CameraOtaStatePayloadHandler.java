package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.devicemanager.models.CameraOtaStateMode;

public class CameraOtaStatePayloadHandler extends PayloadHandler<CameraOtaStateMode> {

    public CameraOtaStatePayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Only a payload of exactly two bytes is accepted. Any other length gives null.
     */
    @Override
    public CameraOtaStateMode call() throws Exception {
        byte[] bytes = getPayload();

        return bytes.length == 2 ? new CameraOtaStateMode(bytes[0] & 0xFF, bytes[1] & 0xFF) : null;
    }
}
