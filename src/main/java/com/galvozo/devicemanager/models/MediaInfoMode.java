/*
 * Holds fixed counts of images, videos and audio items, set once in the constructor and returned
 * by getters without any range checks.
 */
package com.galvozo.devicemanager.models;

public class MediaInfoMode {
    public MediaInfoMode(int imageNum, int videoNum, int audioNum) {
        this.imageNum = imageNum;
        this.videoNum = videoNum;
        this.audioNum = audioNum;
    }

    private final int imageNum;
    private final int videoNum;
    private final int audioNum;

    public int getImageNum() {
        return imageNum;
    }

    public int getVideoNum() {
        return videoNum;
    }

    public int getAudioNum() {
        return audioNum;
    }
}
