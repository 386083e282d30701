package glass.relay.bridge.conversation

import glass.relay.bridge.link.RelayEnvelope
import kotlin.math.floor

/**
 * The utterance a `speak` frame carries (`{text}`, trimmed, blank → null); null for any
 * other frame type.
 */
fun RelayEnvelope.spokenText(): String? {
    if (type != ConversationFrame.SPEAK) return null
    return (payloadObject()?.opt("text") as? String)?.trim()?.ifEmpty { null }
}

/**
 * A positive whole number read as a seq; null for anything that is not a number, is NaN,
 * is below 1, or is fractional.
 */
fun wholeNumber(value: Any?): Long? {
    val number = value as? Number ?: return null
    val double = number.toDouble()
    // The checks run on the double, but the original Number is converted, e.g. 3.0 gives 3, while
    // 2.5 and 0 give null.
    return if (!double.isNaN() && double >= 1.0 && double == floor(double)) number.toLong() else null
}
