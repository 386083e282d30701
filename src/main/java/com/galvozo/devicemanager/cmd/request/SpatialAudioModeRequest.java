/*
 * Sends opcode 0x32 with one byte taken from SpatialAudioMode.getMode; the boolean constructor
 * first wraps the flag in a SpatialAudioMode.
 */
package com.galvozo.devicemanager.cmd.request;

import com.galvozo.devicemanager.cmd.Request;
import com.galvozo.devicemanager.models.SpatialAudioMode;

public final class SpatialAudioModeRequest extends Request {
    private final SpatialAudioMode mode;

    public SpatialAudioModeRequest(SpatialAudioMode mode) {
        super((byte) 0x32);
        this.mode = mode;
    }

    public SpatialAudioModeRequest(boolean enabled) {
        this(new SpatialAudioMode(enabled));
    }

    @Override
    public byte[] getPayload() {
        return new byte[]{mode.getMode()};
    }
}
