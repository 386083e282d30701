/*
 * Maps translation player states to integer codes 0x00 through 0x03.
 */
package com.pritezo.wearkit.apis.model.speech

enum class WKTranslatePlayerState(val value: Int) {
    STOP(0x00),

    START(0x01),

    PAUSE(0x02),

    RESUME(0x03),
}
