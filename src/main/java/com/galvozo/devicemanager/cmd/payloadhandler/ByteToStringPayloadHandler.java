package com.galvozo.devicemanager.cmd.payloadhandler;

import java.nio.charset.StandardCharsets;

public class ByteToStringPayloadHandler extends PayloadHandler<String> {

    public ByteToStringPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * An empty payload gives "". Otherwise the text ends at the first 0x00 byte.
     */
    @Override
    public String call() throws Exception {
        byte[] bytes = getPayload();

        if (bytes.length == 0) return "";

        int length = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x00) {
                length = i;
                break;
            }
        }
        // Bytes after the terminator are dropped, so {0x41, 0x00, 0x42} decodes to "A".
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}
