/*
 * Classifies speech AI failures: authentication, network, unsupported, unrecognized speech, or
 * other.
 */
package com.pritezo.wearkit.apis.model.speech

enum class WKSpeechAiError{
    AUTH,
    NETWORK,    //网络问题
    UN_SUPPORT,
    UNRECOGNIZED,//语音识别错误
    OTHERS
}
