package com.pritezo.wearkit.apis.model.message

import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

/**
 * BINARY retention serves lint checks only; at runtime any Int is accepted, so values outside this
 * list are not rejected.
 */
@Retention(AnnotationRetention.BINARY)
@IntDef(
        WKCameraMessage.CLOSE,
        WKCameraMessage.OPEN,

        WKCameraMessage.TAKE_PHOTO,

        WKCameraMessage.CAMERA_BACK,
        WKCameraMessage.CAMERA_FRONT,

        WKCameraMessage.FLASH_OFF,
        WKCameraMessage.FLASH_AUTO,
        WKCameraMessage.FLASH_ON,

        WKCameraMessage.MODE_PHOTO,
        WKCameraMessage.MODE_VIDEO,

        WKCameraMessage.STOP_VIDEO,
        WKCameraMessage.START_VIDEO,

        WKCameraMessage.ZOOM_RATIO_1X,
        WKCameraMessage.ZOOM_RATIO_2X,
        WKCameraMessage.ZOOM_RATIO_3X,
        WKCameraMessage.ZOOM_RATIO_MIN,
        WKCameraMessage.ZOOM_RATIO_MAX,
)
annotation class WKCameraMessage {
    /**
     * Values 1 to 17 are each used once. A new command needs an unused value and an entry in the
     * IntDef list above, or lint will flag callers.
     */
    companion object {
        //Close the camera
        const val CLOSE = 1

        //Open the camera
        const val OPEN = 2

        //Take picture
        const val TAKE_PHOTO = 3

        //Switch to the back camera
        const val CAMERA_BACK = 4

        //Switch to the front camera
        const val CAMERA_FRONT = 5

        //Turn off the flash
        const val FLASH_OFF = 6

        //Flash Automatically Open
        const val FLASH_AUTO = 7

        //Turn on the flash
        const val FLASH_ON = 8

        //Switch to photo mode
        const val MODE_PHOTO = 9

        //Switch to video mode
        const val MODE_VIDEO = 10

        //Maximum zoom ratio
        const val ZOOM_RATIO_MAX = 11

        //Minimum zoom ratio
        const val ZOOM_RATIO_MIN = 12

        //1 x focal length (reference)
        const val ZOOM_RATIO_1X = 13

        //2 x focal length (reference)
        const val ZOOM_RATIO_2X = 14

        //3 x focal length (reference)
        const val ZOOM_RATIO_3X = 15

        //Start recording video
        const val START_VIDEO = 16

        //Stop recording video
        const val STOP_VIDEO = 17

    }
}
