package glass.relay.bridge.link

/**
 * Freshness bounds, per message type, for a LINK's offline OUTBOX: a parked
 * message older than its type's bound is stale and is not replayed into a
 * now-wrong context.
 *
 * [spokenMomentMs] governs the [SPOKEN_MOMENTS] command types. [decisionMs]
 * governs an APPROVED SEND ([APPROVED_SEND]). Other types never go stale.
 *
 * `0` disables a bound — never expire that class.
 */
data class LinkFreshness(
    /** How long a spoken-moment command may wait. */
    val spokenMomentMs: Long = 45_000,
    /** How long an APPROVED SEND (`crm.draft.approve`) may wait in the outbox. */
    val decisionMs: Long = 60_000,
) {
    /** Whether [type]'s message [ageMs] old is too stale to replay into the current context. */
    fun isStale(type: String, ageMs: Long): Boolean {
        // A negative age, with now() behind the time the message was parked, never counts as
        // stale.
        if (ageMs < 0) return false
        // The approved send is checked first, so only decisionMs applies to it. With 60_000, age
        // 60_000 is still fresh and 60_001 is stale.
        if (isAgingDecision(type)) return decisionMs > 0 && ageMs > decisionMs
        // From here only spoken-moment types can expire. A disabled bound keeps them all, and
        // every other type is never stale.
        if (spokenMomentMs <= 0) return false
        return isSpokenMoment(type) && ageMs > spokenMomentMs
    }

    /** Whether any bound is set. */
    val expiresAnything: Boolean get() = spokenMomentMs > 0 || decisionMs > 0

    companion object {
        /** The message types aged by [spokenMomentMs]. */
        val SPOKEN_MOMENTS: Set<String> = setOf(
            "utterance",
            "voice.audio",
            "day.play",
            "fitness.command",
            "growth.command",
            "call.place",
        )

        /** The APPROVED SEND, aged by the [decisionMs] bound — see [isStale]. */
        const val APPROVED_SEND: String = "crm.draft.approve"

        /** "Expire nothing": both bounds disabled. */
        val KEEP_EVERYTHING: LinkFreshness = LinkFreshness(spokenMomentMs = 0, decisionMs = 0)

        fun isAgingDecision(type: String): Boolean = type == APPROVED_SEND

        fun isSpokenMoment(type: String): Boolean = type in SPOKEN_MOMENTS
    }
}
