/*
 * Requests video recording with opcode 0xe4 and an empty payload; its REP_ values match those of
 * the audio recording request.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;

public final class GlassStartRecordVideoRequest extends Request {
    public GlassStartRecordVideoRequest() {
        super((byte) 0xe4);
    }

    @Override
    public byte[] getPayload() {
        return new byte[0];
    }

    public static final byte REP_SUCCESS = 0;
    public static final byte REP_FAIL_BUSY = 1;
    public static final byte REP_FAIL_INIT = 2;
    public static final byte REP_FAIL_NO_SPACE = 3;
}
