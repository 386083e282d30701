/*
 * Wraps a spatial audio mode byte, given either directly or derived from an on/off flag.
 */
package com.galvozo.devicemanager.models;

public class SpatialAudioMode {
    public static final byte MODE_OFF = 0;
    public static final byte MODE_FIXED = 1;
    public static final byte MODE_HEAD_TRACKING = 2;

    private final byte mode;

    public SpatialAudioMode(byte mode) {
        this.mode = mode;
    }

    public SpatialAudioMode(boolean isOn){
        this(isOn ? MODE_FIXED : MODE_OFF);
    }

    public byte getMode() {
        return mode;
    }

    /**
     * Any nonzero mode counts as on, including MODE_HEAD_TRACKING and values outside the
     * constants.
     */
    public boolean isOn(){
        return mode != MODE_OFF;
    }
}
