/*
 * Sends command 0xE1 with the one-byte mode as its payload.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassCameraTurnOnRequest extends Request {

    public static final byte MODE_RECORDING = 0x00;
    public static final byte MODE_AI = 0x01;

    public static final byte REP_SUCCESS = 0x00;
    public static final byte REP_BUSY = 0x01;
    public static final byte REP_ERROR = 0x02;
    public static final byte REP_NO_SPACE = 0x03;
    public static final byte REP_USELESS_MODE = 0x04;

    /**
     * This field is public and non-final, so a caller can change it after construction, and
     * getPayload reads it on each call, so the latest value is sent.
     */
    public byte mode;

    public GlassCameraTurnOnRequest(byte mode) {
        super((byte) 0xE1);
        this.mode = mode;
    }

    @Override
    public byte[] getPayload() {
        return new byte[] {mode};
    }
}
