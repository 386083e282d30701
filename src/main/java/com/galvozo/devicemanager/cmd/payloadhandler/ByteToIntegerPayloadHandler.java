package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.utils.ParserUtils;

public class ByteToIntegerPayloadHandler extends PayloadHandler<Integer>{
    public ByteToIntegerPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * One byte is sign-extended, so 0xFF gives -1. Two bytes go through ParserUtils.getValue. Any
     * other length gives null.
     */
    @Override
    public Integer call() throws Exception {

        byte[] bytes = getPayload();

        Integer result = null;

        if(bytes.length == 1){
            result = (int)bytes[0];
        }else if(bytes.length == 2){
            result= ParserUtils.getValue(bytes);
        }
        return result;
    }
}
