package glass.relay.bridge.meet

import java.util.Locale

/**
 * Time Back: whether a card has been earned, the app connected right now,
 * and the card's short meta line.
 */
object MeetTimeBack {

    /** True once any opportunity on the card runs automatically. */
    fun achieved(card: MeetCard.TimeBack?): Boolean =
        (card?.opportunities ?: emptyList()).any { it.automated }

    /**
     * The proposal of a pending connect need, only if it has not been told
     * yet and is connected right now.
     */
    fun connectedNow(
        need: MeetNeed?,
        facts: MeetAppsFacts,
        told: Collection<String>,
    ): MeetProposal? = need
        ?.takeIf { it.kind == MeetNeed.Kind.Connect }
        ?.proposal
        ?.takeIf { it.id !in told && it.isConnected(facts) }

    const val NEXT_ONE_KEY = "meet_timeback_next_one"

    const val ON_KEY = "meet_timeback_on"

    const val SET_UP_KEY = "meet_timeback_set_up"

    /** Joins the present parts with " · ", the first one capitalised. */
    fun meta(saves: String?, whenWords: String?, locale: Locale = Locale.ROOT): String? {
        // Both parts absent gives no meta line at all; an example is ("saves 5 min", "daily")
        // giving "Saves 5 min · daily".
        val parts = listOfNotNull(saves, whenWords)
        val head = parts.firstOrNull() ?: return null
        // Only the first character is upper-cased, in the given locale; the result may be longer
        // than one character.
        return (listOf(head.take(1).uppercase(locale) + head.drop(1)) + parts.drop(1))
            .joinToString(" \u00b7 ")
    }

    const val NOT_THIS_ONE_KEY = "meet_timeback_not_this_one"

    const val CONNECT_FIRST_KEY = "meet_timeback_connect_first"

    const val LOOKING_KEY = "meet_timeback_looking"

    const val LOOKING_LONG_KEY = "meet_timeback_looking_long"
}
