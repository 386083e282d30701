package com.galvozo.devicemanager.cmd.payloadhandler;

import com.galvozo.utils.ParserUtils;

public class WifiDirectAddressPayloadHandler extends PayloadHandler<String> {

    public WifiDirectAddressPayloadHandler(byte[] payload) {
        super(payload);
    }

    /**
     * Formats a 6-byte payload as colon-separated upper-case hex, for example "0a1b2c3d4e5f" gives
     * "0A:1B:2C:3D:4E:5F".
     */
    @Override
    public String call() throws Exception {
        byte[] bytes = getPayload();
        String s = ParserUtils.bytesToHex(bytes, false);
        // Any hex string other than 12 characters gives "".
        if (s.length() != 12) return "";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) builder.append(":");
            builder.append(s.substring(i, i + 2).toUpperCase());
        }
        return builder.toString();
    }
}
