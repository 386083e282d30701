/*
 * Holds the AI protocol constants and converts between device values and WKSpeechSession enums. It
 * also provides support checks that read flags from abMateRepository. Chat states are masked to
 * their low 8 bits before they are compared, so signed byte values match the unsigned constants.
 */
package com.pritezo.wearkit.abmate.internal.ability.speech

import com.pritezo.wearkit.abmate.internal.InternalConnector
import com.pritezo.wearkit.apis.model.speech.WKSpeechSession
import com.pritezo.wearkit.base.utils.FlagUtil

internal const val AI_CHAT_CLOSE = 0
internal const val AI_CHAT_OPEN_SCO = 1
internal const val AI_CHAT_OPEN_OPUS = 2
internal const val AI_CHAT_ERROR = 0xFF

internal const val AI_RECORD_TYPE_FIELD = 0
internal const val AI_RECORD_TYPE_CALL = 1

internal const val AI_RECORD_STOP = 0
internal const val AI_RECORD_START = 1

internal const val DEVICE_CLOSE_NONE = 0

internal const val OPUS_FRAME_DURATION_MS = 20L

internal const val OPUS_FRAME_SIZE = 80

internal const val NO_DATA_TIMEOUT_MS = 5_000L

internal const val GLASS_ABILITY_HIDE_RECORD = 0x0200

/**
 * For example, -1 masks to 0xFF (error) and gives null, and 2 gives DEVICE_CMD; a close state also
 * gives null.
 */
internal fun aiChatStateToSource(state: Int): WKSpeechSession.Source? = when (aiChatStateUnsigned(state)) {
    AI_CHAT_OPEN_SCO -> WKSpeechSession.Source.DEVICE_SCO
    AI_CHAT_OPEN_OPUS -> WKSpeechSession.Source.DEVICE_CMD
    else -> null
}

internal fun recordSceneToType(scene: WKSpeechSession.Scene): Byte? = when (scene) {
    WKSpeechSession.Scene.RECORD -> AI_RECORD_TYPE_FIELD.toByte()
    WKSpeechSession.Scene.CALL_RECORD -> AI_RECORD_TYPE_CALL.toByte()
    else -> null
}

/**
 * Every source other than DEVICE_CMD opens in SCO mode.
 */
internal fun chatOpenMode(source: WKSpeechSession.Source): Int = when (source) {
    WKSpeechSession.Source.DEVICE_CMD -> AI_CHAT_OPEN_OPUS
    else -> AI_CHAT_OPEN_SCO
}

/**
 * Both flags must be nonzero, and a null value counts as 0, so an unknown flag means unsupported.
 */
internal fun isAbMateSpeechAiSupport(connector: InternalConnector): Boolean = with(connector.abMateRepository) {
    (aiChatSupport.value ?: 0) != 0 && (aiKitSupport.value ?: 0) != 0
}

internal fun isAbMateRecordSupported(connector: InternalConnector): Boolean {
    // If no ability value has arrived yet, recording is treated as supported.
    val raw = connector.abMateRepository.glassAbility.value ?: return true
    // Ability bytes are little-endian
    var ability = 0
    // For example, the bytes [0x00, 0x02] build 0x0200, which sets GLASS_ABILITY_HIDE_RECORD, so
    // the result is false.
    raw.forEachIndexed { index, byte ->
        ability = ability or ((byte.toInt() and 0xFF) shl (8 * index))
    }
    return !FlagUtil.isFlagEnabled(ability, GLASS_ABILITY_HIDE_RECORD)
}

internal fun aiChatStateUnsigned(value: Int): Int = value and 0xFF
