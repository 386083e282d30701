/*
 * Lists the three modes a chat translation can run in.
 */
package com.pritezo.wearkit.apis.model.speech

enum class WKChatTranslateMode {
    FACE_TO_FACE,
    PRIVATE,
    PORTABLE,
}
