/*
 * Carries system, media and call volume levels that are fixed at construction, plus an isFromApp
 * flag that can be changed afterwards.
 */
package com.galvozo.devicemanager.models;

public class GlassVolume {

    public GlassVolume(int systemVolume, int mediaVolume, int callVolume,boolean isFromApp) {
        this.systemVolume = systemVolume;
        this.mediaVolume = mediaVolume;
        this.callVolume = callVolume;
        this.isFromApp = isFromApp;
    }

    private final int systemVolume;
    private final int mediaVolume;
    private final int callVolume;
    private boolean isFromApp;

    public int getSystemVolume() {
        return systemVolume;
    }

    public int getMediaVolume() {
        return mediaVolume;
    }

    public int getCallVolume() {
        return callVolume;
    }

    /**
     * This flag is the only mutable state; the three volume levels keep their constructor values.
     */
    public void setFromApp(boolean fromApp) {
        isFromApp = fromApp;
    }

    public boolean isFromApp() {
        return isFromApp;
    }
}
