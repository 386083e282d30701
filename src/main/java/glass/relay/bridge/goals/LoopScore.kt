package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONObject

data class LoopScore(
    val name: LoopScoreName,
    val value: Double?,
    val withheld: String?,
    val confidence: LoopConfidence? = null,
    /** null unless the wire weight is finite and non-negative. */
    val weight: Double? = null,
    val evidence: List<String> = emptyList(),
    val contributors: List<LoopScore> = emptyList(),
) {
    /** The weight as a whole percent, or null when it is above 1. */
    val weightPercent: Int?
        get() = weight?.takeIf { it <= 1.0 }?.let { Math.round(it * 100).toInt() }

    companion object {
        fun decode(o: JSONObject, name: LoopScoreName): LoopScore {
            // A non-number value throws; a number outside 0…100 or non-finite silently becomes
            // null.
            val value = valid(o.number("value"))
            val withheld = o.loopText("withheld")
            val confidence = o.loopText("confidence")?.let { LoopConfidence.of(it) }
            // Unlike value, a non-number weight is dropped without an error.
            val weight = (o.present("weight") as? Number)?.toDouble()
                ?.takeIf { it.isFinite() && it >= 0 }
            val evidence = evidence(o.present("evidence"))
            // Each contributor follows the same rules; a missing or unknown name becomes Unknown.
            val contributors = o.loopList("contributors") {
                decode(it, LoopScoreName.of(it.loopText("name")))
            }
            return LoopScore(
                name = name,
                value = value,
                withheld = withheld,
                confidence = confidence,
                weight = weight,
                evidence = evidence,
                contributors = contributors,
            )
        }

        // Anything but an array is no evidence; a bad entry in an array is unreadable.
        private fun evidence(sent: Any?): List<String> {
            val array = sent as? JSONArray ?: return emptyList()
            // One bad entry fails the whole list; blank or whitespace-only strings count as bad.
            return (0 until array.length()).map { i ->
                when (val entry = array.opt(i)) {
                    is String -> entry.trim().takeIf { it.isNotEmpty() } ?: throw Unreadable("evidence")
                    is JSONObject -> entry.loopText("text") ?: throw Unreadable("evidence")
                    else -> throw Unreadable("evidence")
                }
            }
        }

        private fun JSONObject.number(key: String): Double? {
            // An absent key gives null; a present key holding anything but a number throws.
            val sent = present(key) ?: return null
            return (sent as? Number)?.toDouble() ?: throw Unreadable(key)
        }

        /** null unless finite and within 0…100. */
        fun valid(v: Double?): Double? = v?.takeIf { it.isFinite() && it in 0.0..100.0 }

        /** Rounds the score, then prints it as a plain integer. */
        fun format(v: Double): String = LoopScoring.swiftRound(v).toLong().toString()
    }
}
