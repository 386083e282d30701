package com.galvozo.fota.cmd.response;

import com.galvozo.devicemanager.cmd.payloadhandler.PayloadHandler;

/**
 * The device's answer to the OTA info request (0xA0): its status byte, 0 when the update may go
 * ahead, else an OtaError code. An empty payload gives null.
 */
public class OtaInfoResponseCallable extends PayloadHandler<Integer> {
    public OtaInfoResponseCallable(byte[] payload) {
        super(payload);
    }

    @Override
    public Integer call() throws Exception {
        byte[] bytes = getPayload();
        return bytes.length == 0 ? null : bytes[0] & 0xFF;
    }
}
