package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.utils.ParserUtils;

/**
 * The link MTU the device reports in its device info, little-endian. An empty value gives null.
 */
public class MtuPayloadHandler extends PayloadHandler<Integer> {
    public MtuPayloadHandler(byte[] payload) {
        super(payload);
    }

    @Override
    public Integer call() throws Exception {
        byte[] bytes = getPayload();
        return bytes.length == 0 ? null : ParserUtils.getValue(bytes);
    }
}
