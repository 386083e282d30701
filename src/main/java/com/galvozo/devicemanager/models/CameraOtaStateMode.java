/*
 * Records a camera OTA state with one data value whose meaning depends on that state: an error
 * code when the state is STATE_FAIL, otherwise a progress value. The STATE_ and ERROR_ constants
 * list the values these fields are compared against.
 */
package com.galvozo.devicemanager.models;

public class CameraOtaStateMode {
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_INSTALLING = 2;
    public static final int STATE_SUCCESS = 3;
    public static final int STATE_FAIL = 255;

    public static final int ERROR_NETWORK = 0;
    public static final int ERROR_FILE_NOT_FOUND = 1;

    public static final int ERROR_FILE_ERROR = 2;
    public static final int ERROR_WIFI_DISCONNECTED = 3;
    public static final int ERROR_UPGRADE_TIMEOUT = 4;
    public static final int ERROR_WIFI_INVALID = 5;
    public static final int ERROR_ABORT = 6;
    public static final int ERROR_WIFI_TIMEOUT = 7;



    public CameraOtaStateMode(int state, int data){
        this.state = state;

        // Only one of errorCode and progress is set and the other stays 0, so (255, 3) gives
        // errorCode 3 and progress 0.
        if (state == STATE_FAIL){
            errorCode = data;
        } else {
            progress = data;
        }
    }

    private final int state;
    private int progress;
    private int errorCode;

    public int getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * State -1 matches no STATE_ constant and is not STATE_FAIL, so the -1 goes to progress and
     * errorCode stays 0.
     */
    public static CameraOtaStateMode getDefault(){
        return new CameraOtaStateMode(-1,-1);
    }
}
