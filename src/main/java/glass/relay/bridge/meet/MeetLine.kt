package glass.relay.bridge.meet

import glass.relay.bridge.voice.VoiceCaption
import java.util.Locale

/** What the room shows: the spoken line, or else the page's state. */
internal object MeetLine {

    /** The longest caption shown. */
    const val LIMIT = 120

    /**
     * The first of the spoken line and the state that is not blank after trimming, cut to the
     * caption limit; null when neither has text.
     */
    fun of(spoken: String?, state: String?, locale: Locale = Locale.getDefault()): String? {
        // The spoken line wins. The state shows only when the spoken line is null or
        // whitespace-only.
        val line = listOfNotNull(spoken, state)
            .map { it.trim() }
            .firstOrNull { it.isNotEmpty() }
            ?: return null
        // Trimming happens before the cut, so leading spaces never use up the limit.
        return VoiceCaption.current(line, LIMIT, locale)
    }
}
