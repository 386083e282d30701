/*
 * Sends command 0xE2 with an empty payload; it carries no fields, so every instance produces the
 * same bytes.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassCameraCloseRequest extends Request {

    public static final byte REP_CLOSED = 0x00;
    public static final byte REP_BUSY_SAVING = 0x01;
    public static final byte REP_BUSY_TRANSFERRING = 0x02;
    public static final byte REP_BUSY_UPDATING = 0x03;

    public GlassCameraCloseRequest() {
        super((byte) 0xE2);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }
}
