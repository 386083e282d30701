package com.galvozo.fota.cmd.notification;

import com.galvozo.devicemanager.cmd.payloadhandler.PayloadHandler;

/**
 * The OTA state the device pushes (0xA3): a state byte and, for an error, its OtaError code, as
 * {state, code}. A missing code reads 0; an empty payload gives null.
 */
public class OtaStateNotificationCallable extends PayloadHandler<int[]> {
    public static final int STATE_FINISHED = 0;
    public static final int STATE_ERROR = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_CONTINUED = 3;

    public OtaStateNotificationCallable(byte[] payload) {
        super(payload);
    }

    @Override
    public int[] call() throws Exception {
        byte[] bytes = getPayload();
        if (bytes.length == 0) return null;
        return new int[]{bytes[0] & 0xFF, bytes.length > 1 ? bytes[1] & 0xFF : 0};
    }
}
