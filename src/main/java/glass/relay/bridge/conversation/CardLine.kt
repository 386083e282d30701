package glass.relay.bridge.conversation

import org.json.JSONObject

/**
 * One stored conversation row.
 *
 *   • [raw] — the row's json text, as read.
 *   • [card] — the decoded card, or null when the row holds none.
 *   • [id] — the row's id, never empty.
 */
data class CardLine(
    val raw: String,
    val card: Card?,
    val id: String,
    val seq: Long,
    val rev: Long,
    val title: String,
    val text: String,
    val createdAt: Long,
) {
    /** Whether the card waits on the person; false without a card. */
    val waitsOnPerson: Boolean get() = card?.waitsOnPerson ?: false

    /** Whether the card leaves the conversation; false without a card. */
    val leavesConversation: Boolean get() = card?.leavesConversation ?: false

    /** True only when the card waits on the person and is still live at [now]. */
    fun waitsOnPerson(now: Long): Boolean {
        val card = this.card ?: return false
        return card.waitsOnPerson && card.isLive(now)
    }

    /** The same line with [card] dropped. */
    fun unheld(): CardLine = copy(card = null)

    companion object {
        /**
         * Decode one stored row. Null when the id is missing or empty, or the
         * seq is missing or below 1. A card the decoder refuses leaves [card] null.
         */
        fun of(raw: JSONObject): CardLine? {
            // A non-string id, such as a number, rejects the row just like a missing one.
            val id = raw.opt("id") as? String ?: return null
            if (id.isEmpty()) return null
            // Any json number is accepted here. A fraction below 1, such as 0.5, is refused, while
            // 2.7 passes and is stored as seq 2 by toLong.
            val seqNumber = raw.opt("seq") as? Number ?: return null
            val seqRaw = seqNumber.toDouble()
            if (seqRaw < 1) return null
            // Only CardRefusal is caught. The row still decodes with a null card, and any other
            // exception from the decoder propagates.
            val card = try {
                Card.decode(raw)
            } catch (refusal: CardRefusal) {
                null
            }
            // A negative rev is raised to 0. A missing rev, title, text or created_at falls back
            // to 0 or "".
            return CardLine(
                raw = raw.toString(),
                card = card,
                id = id,
                seq = seqRaw.toLong(),
                rev = (raw.opt("rev") as? Number)?.toLong()?.coerceAtLeast(0) ?: 0,
                title = raw.opt("title") as? String ?: "",
                text = raw.opt("text") as? String ?: "",
                createdAt = (raw.opt("created_at") as? Number)?.toLong() ?: 0,
            )
        }

        /** Decode from the stored json text; null when it is not json. */
        fun of(raw: String): CardLine? = runCatching { JSONObject(raw) }.getOrNull()?.let(::of)
    }
}
