package glass.relay.bridge.meet

import java.util.Locale

import org.json.JSONObject

/** A focus: its id, title, why it matters, and the signals behind it. */
data class MeetFocus(
    val id: String,
    val title: String,
    val why: String = "",
    val signals: List<String> = emptyList(),
) {
    /**
     * The chips this focus can actually show: signals of one to [CHIP_WORDS] whole words, at most
     * [CHIPS_LISTED], deduplicated ignoring case. Longer signals are prose, not chip text.
     */
    val chips: List<String>
        get() = chips(signals)

    /**
     * The first sentence of [why] when it fits in [SHORT_WHY_MOST] code points, else null.
     *
     * Never cut at a character count: a clipped sentence is never returned.
     */
    fun shortWhy(locale: Locale = Locale.getDefault()): String? {
        val clean = why.trim()
        if (clean.isEmpty()) return null
        val first = MeetSentences.of(clean, locale).firstOrNull() ?: return null
        // Counting code points keeps a surrogate pair as one. An empty first sentence yields null,
        // not "".
        return first.takeIf { it.isNotEmpty() && it.codePointCount(0, it.length) <= SHORT_WHY_MOST }
    }

    companion object {
        /** The most words a chip may have; a longer signal is prose. */
        const val CHIP_WORDS = 3

        /** How many chips a focus lists at most. */
        const val CHIPS_LISTED = 3

        /** The most code points [shortWhy] returns. */
        const val SHORT_WHY_MOST = 90

        fun decode(raw: JSONObject?): MeetFocus? {
            raw ?: return null
            // A missing or blank title drops the whole focus, since the title is also the fallback
            // id.
            val title = (raw.opt("title") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Non-string and blank entries are skipped, so an array of only those gives no
            // signals.
            val signals = (raw.optJSONArray("signals"))?.let { arr ->
                (0 until arr.length()).mapNotNull { (arr.opt(it) as? String)?.trim()?.takeIf(String::isNotEmpty) }
            }.orEmpty()
            return MeetFocus(
                id = (raw.opt("id") as? String)?.trim()?.takeIf(String::isNotEmpty) ?: title,
                title = title,
                why = (raw.opt("why") as? String)?.trim().orEmpty(),
                signals = signals,
            )
        }

        /** The chips a list of signals yields; see [chips]. */
        fun chips(signals: List<String>): List<String> {
            val out = ArrayList<String>()
            for (signal in signals) {
                // Splitting on runs of whitespace and dropping empty pieces turns "  deep  sleep "
                // into "deep sleep".
                val words = signal.split(Regex("""\s+""")).filter(String::isNotEmpty)
                if (words.size !in 1..CHIP_WORDS) continue
                val chip = words.joinToString(" ")
                // The first spelling wins: "Sleep" then "sleep" keeps "Sleep".
                if (out.none { it.equals(chip, ignoreCase = true) }) out += chip
                // Stops at the third chip, so later signals are never read.
                if (out.size == CHIPS_LISTED) break
            }
            return out
        }
    }
}
