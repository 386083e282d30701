package com.galvozo.devicemanager.cmd.payloadhandler;

import android.util.Log;

import com.galvozo.devicemanager.models.AIPicPackage;
import com.galvozo.utils.ParserUtils;

public class AIPicPayloadHandler extends PayloadHandler<AIPicPackage>{

    public AIPicPayloadHandler(byte[] payload) {
        super(payload);
    }

    @Override
    public AIPicPackage call() throws Exception {

        byte[] bytes = getPayload();
        Log.d("AIPicPayloadHandler---",ParserUtils.bytesToHex(bytes,false));
        return bytes.length != 0 ? new AIPicPackage(bytes):null;
    }



}
