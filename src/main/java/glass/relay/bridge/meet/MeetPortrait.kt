package glass.relay.bridge.meet

import org.json.JSONObject

data class MeetPortrait(
    val lines: List<Line>,
    /** The trimmed `looked` value, or null when it is missing or blank. */
    val looked: String? = null,
    /** The decoded `answer`, or null when it is missing or unknown. */
    val answer: Answer? = null,
) {
    data class Line(val kind: String, val label: String = "", val text: String)

    /** The answer as it appears on the wire. */
    enum class Answer(val wire: String) {
        YES("yes"), FIXED("fixed"), NO("no");

        companion object {
            /**
             * Exact, case-sensitive match, so "Yes" or an unknown value gives null.
             */
            fun of(raw: String?): Answer? = entries.firstOrNull { it.wire == raw }
        }
    }

    /** Whether there is at least one line and every line carries a non-empty label. */
    val labelled: Boolean
        get() = lines.isNotEmpty() && lines.all { it.label.isNotEmpty() }

    companion object {
        /** The most lines kept from one payload. */
        const val MOST = 5

        /**
         * Null for a null payload, and for one with no usable line and no known answer.
         */
        fun decode(payload: JSONObject?): MeetPortrait? {
            payload ?: return null
            val lines = buildList<Line> {
                payload.optJSONArray("portrait")?.let { array ->
                    for (i in 0 until array.length()) {
                        // Entries that are not objects or lack string text are skipped and do not
                        // count toward MOST.
                        val line = array.opt(i) as? JSONObject ?: continue
                        // Text is trimmed before the empty and duplicate checks, so " a " and "a"
                        // count as one line.
                        val text = (line.opt("text") as? String)?.trim() ?: continue
                        if (text.isEmpty()) continue

                        // Skip a line whose text was already taken.
                        if (any { it.text == text }) continue

                        add(
                            Line(
                                kind = line.opt("kind") as? String ?: "point",
                                label = (line.opt("label") as? String)?.trim().orEmpty(),
                                text = text,
                            ),
                        )

                        // Keep at most MOST lines.
                        if (size == MOST) break
                    }
                }
            }

            val answer = Answer.of(payload.opt("answer") as? String)
            val looked = (payload.opt("looked") as? String)?.trim()
            // A `looked` value on its own does not keep the portrait.
            if (lines.isEmpty() && answer == null) return null

            return MeetPortrait(lines = lines, looked = looked?.takeIf { it.isNotEmpty() }, answer = answer)
        }
    }
}
