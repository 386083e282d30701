/*
 * Sends opcode 0xed carrying an update URL as UTF-8 bytes, and defines byte codes named for the
 * outcomes a reply to it may report.
 */
package com.galvozo.devicemanager.cmd.request;

import android.util.Log;

import com.galvozo.devicemanager.cmd.Request;

import java.nio.charset.StandardCharsets;

public final class GlassStartOtaRequest extends Request {
    public String url;

    public GlassStartOtaRequest(String url) {
        super((byte) 0xed);
        this.url = url;
    }

    @Override
    public byte[] getPayload() {
        // An empty URL yields an empty payload; url must not be null, since isEmpty is called on
        // it before anything else.
        if (url.isEmpty()) return new byte[0];
        Log.d("otaUrl---",url);
        return url.getBytes(StandardCharsets.UTF_8);
    }

    public static final byte REP_SUCCESS = 0;
    public static final byte REP_FAIL_WRONG_FORMAT = 1;
    public static final byte REP_FAIL_NO_SPACE = 2;
    public static final byte REP_FAIL_LOW_BATTERY = 3;
    public static final byte REP_FAIL_NO_CONNECTION = 4;
    public static final byte REP_FAIL_STATE_CONFLICT = 5;
}
