package com.galvozo.devicemanager.cmd.payloadhandler;

import android.util.Log;

import com.galvozo.utils.ParserUtils;

public class EarphoneMacPayloadHandler extends PayloadHandler<String>{
    public EarphoneMacPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Returns the payload as an unseparated hex string and logs it at debug level.
     */
    @Override
    public String call() throws Exception {
        byte[] bytes = getPayload();
        String msg = ParserUtils.bytesToHex(bytes, false);
        Log.d("warehouse-----",msg);
        return msg;
    }
}
