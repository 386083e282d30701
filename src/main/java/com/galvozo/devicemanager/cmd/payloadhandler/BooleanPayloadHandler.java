package com.galvozo.devicemanager.cmd.payloadhandler;

/**
 * A one-byte yes or no, encoded as BooleanRequest sends it: non-zero is true. An empty payload
 * gives null.
 */
public class BooleanPayloadHandler extends PayloadHandler<Boolean> {
    public BooleanPayloadHandler(byte[] payload) {
        super(payload);
    }

    @Override
    public Boolean call() throws Exception {
        byte[] bytes = getPayload();
        return bytes.length == 0 ? null : bytes[0] != 0;
    }
}
