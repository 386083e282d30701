package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.utils.ParserUtils;

import java.util.List;

public class SupportLanPayloadHandler extends PayloadHandler<List<String>>{

    public SupportLanPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * The payload is turned into a hex string before ParserUtils builds the list.
     */
    @Override
    public List<String> call() throws Exception {
        return ParserUtils.getSupportLanList(ParserUtils.bytesToHex(getPayload(), false));
    }
}
