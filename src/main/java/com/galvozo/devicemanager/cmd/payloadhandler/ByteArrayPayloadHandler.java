package com.galvozo.devicemanager.cmd.payloadhandler;

import java.nio.ByteBuffer;

public class ByteArrayPayloadHandler extends PayloadHandler<byte[]>{
    public ByteArrayPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Returns the payload in a newly allocated array of the same length. An empty payload gives an
     * empty array.
     */
    @Override
    public byte[] call() throws Exception {
        byte[] bytes = getPayload();

        ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
        buffer.put(bytes);

        return buffer.array();
    }
}
