/*
 * Lists the three speech AI SDK options as plain enum constants.
 */
package com.pritezo.wearkit.apis.model.speech

enum class WKSpeechAiSDK {
    STAR_BURST,
    MLT_CLOUD,
    EYE_EAR,
}
