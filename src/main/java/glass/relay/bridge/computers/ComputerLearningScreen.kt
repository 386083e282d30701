package glass.relay.bridge.computers

import java.time.ZoneId
import java.util.Locale
import org.json.JSONObject

/**
 * Learning's screen reading: whether it is on and when it last read.
 */
data class ComputerLearningScreen(
    val enabled: Boolean,
    val lastAt: Long? = null,
) {
    /**
     * The line shown for the screen switch. Off reads as off; while learning
     * (or in an unknown state) it shows the last read time if there is one;
     * any other state takes the learning's own line.
     */
    fun stateLine(of: ComputerLearning, now: Long, zone: ZoneId, locale: Locale): LearningLine = when {
        // Off wins over any learning state and any last read time.
        !enabled -> LearningLine(LearningLine.Kind.Off, LearningWord.Off)
        // Without a last read time the line is a plain On.
        of.state == ComputerLearning.State.Learning
        || of.state == ComputerLearning.State.Unknown ->
            lastAt?.let { LearningLine(LearningLine.Kind.On, LearningWord.ReadAt, LearningTime.clock(it, now, zone, locale)) }
                ?: LearningLine(LearningLine.Kind.On, LearningWord.On)
        else -> of.stateLine(now, zone, locale)
    }

    companion object {
        fun decode(v: Any?): ComputerLearningScreen? {
            val json = v as? JSONObject ?: return null
            // Without an enabled flag the whole screen decodes to null, even if last_at is
            // present.
            val enabled = json.opt("enabled") as? Boolean ?: return null
            return ComputerLearningScreen(enabled = enabled, lastAt = LearningTime.date(json.opt("last_at")))
        }
    }
}
