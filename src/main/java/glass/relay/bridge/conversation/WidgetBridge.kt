package glass.relay.bridge.conversation

import org.json.JSONObject

/** Admits a widget's calls: sending a message, and saving its state. */
class WidgetBridge {
    /** When the user last tapped; a send is admitted only shortly after. */
    private var tapped: Long? = null

    fun tap(now: Long) { tapped = now }

    /** A send passes only within [WINDOW_MS] of a tap, cleaned and bounded; a
     *  save only if its state fits [MAX_STATE]. */
    fun admit(ask: Ask, now: Long): Ask? = when (ask) {
        is Ask.Send -> {
            val tap = tapped
            // A negative difference is a clock that moved, not a fresh tap.
            val open = tap != null && now - tap >= 0 && now - tap <= WINDOW_MS
            // Control characters other than a newline are dropped.
            val clean = if (open) buildString {
                // Code point 10 is a newline; 127 and everything below 32 are dropped, tabs and
                // carriage returns too.
                ask.text.codePoints().forEach { if (it == 10 || (it >= 32 && it != 127)) appendCodePoint(it) }
            }.trim() else ""
            if (open && clean.isNotEmpty()) {
                // Clearing the tap means one tap admits one send; a refused send leaves it open.
                tapped = null
                // At most 500 UTF-16 chars, with no severed surrogate at the
                // seam.
                val bounded = clean.take(500)
                // take(500) can end on the first half of a surrogate pair; that lone half is
                // dropped.
                val safe = if (bounded.isNotEmpty() && bounded.last().isHighSurrogate()) bounded.dropLast(1) else bounded
                Ask.Send(safe)
            } else {
                // A refused send is dropped silently.
                null
            }
        }
        is Ask.Save -> {
            // Weigh the state as parsed JSON, not as the raw text it came in.
            val value = runCatching { JSONObject("{\"v\":${ask.state}}").opt("v") }.getOrNull()
            when {
                // A state that fails to parse gives a null value here.
                WidgetPage.goJSONBytes(value) <= MAX_STATE -> ask
                else -> null
            }
        }
    }

    sealed class Ask {
        data class Send(val text: String) : Ask()
        data class Save(val state: String) : Ask()
    }

    companion object {
        /** The bound on one saved state. */
        const val MAX_STATE = 4096

        /** How long a tap keeps a message sendable. */
        const val WINDOW_MS = 2_000L

        /** Read one call, or null if the body is not a JSON object naming a
         *  known call. */
        fun read(body: String): Ask? {
            // Wrapping the body lets any JSON value parse, so a non-object body gives null rather
            // than throwing.
            val value = runCatching { JSONObject("{\"v\":$body}").opt("v") }.getOrNull()
            if (value !is JSONObject) return null
            // Only a string text is taken; anything else is refused rather than
            // coerced.
            val text = value.opt("text") as? String
            // The relay field must be exactly the string "send" or "state".
            return when (value.opt("relay")) {
                "send" -> text?.let { Ask.Send(it) }
                "state" -> Ask.Save(WidgetPage.json(value.opt("state")))
                else -> null
            }
        }
    }
}
