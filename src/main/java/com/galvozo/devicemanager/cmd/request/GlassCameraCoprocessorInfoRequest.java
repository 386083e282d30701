/*
 * Sends command 0xE0 with an empty payload, so every instance produces the same bytes; the class
 * holds no state besides its constants.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassCameraCoprocessorInfoRequest extends Request {

    public static final byte REP_NO_CAMERA = 0x00;
    public static final byte REP_QZ_V821 = 0x01;
    public static final byte REP_TX_W81X = 0x02;
    public static final byte REP_REALTEK = 0x03;

    public GlassCameraCoprocessorInfoRequest() {
        super((byte) 0xE0);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
