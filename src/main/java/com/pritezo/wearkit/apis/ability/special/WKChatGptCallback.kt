/*
 * Receives AI answer text and tts paths. Both hooks default to no-op.
 */
package com.pritezo.wearkit.apis.ability.special

interface WKChatGptCallback {
    fun answer(text: String) {}
    fun tts(path: String) {}
}
