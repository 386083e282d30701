package glass.relay.bridge.day

import glass.relay.bridge.glasses.ImportFailure
import glass.relay.bridge.glasses.ImportState

/**
 * What the glasses-copy card on Today shows at this moment.
 *
 * When there is nothing to show, there is no card at all.
 */
sealed class GlassesCopyCard {
    /** The glasses are connected and holding photos to copy. */
    data class Waiting(val count: Int) : GlassesCopyCard()

    /** A copy is starting. */
    data object Connecting : GlassesCopyCard()

    /** Connected, `of` photos queued, `done` of them already away. */
    data class Copying(val done: Int, val of: Int) : GlassesCopyCard()

    /** Nothing is left to copy; `count` photos were copied. */
    data class Copied(val count: Int) : GlassesCopyCard()

    /** The copy stopped, for [why]. */
    data class Problem(val why: ImportFailure) : GlassesCopyCard()

    val isProblem: Boolean get() = this is Problem

    /** What the trailing button should do for this card. */
    val action: Action?
        get() = when (this) {
            is Waiting -> Action.COPY
            is Problem -> Action.TRY_AGAIN
            Connecting, is Copying -> Action.CANCEL
            is Copied -> null // there is nothing left to copy and nothing to stop
        }

    /**
     * The whole-copy fraction this card sits at, 0..1, with [filePercent] of the current photo
     * counted in, or null when the card is not [Copying].
     *
     * Not the fraction of one photo.
     */
    fun progress(filePercent: Int): Double? {
        // Progress adds the current photo's share to the photos already done. For example, done=2,
        // of=4 and filePercent=50 give (2 + 0.5) / 4 = 0.625.
        val t = this as? Copying ?: return null
        val within = filePercent.coerceIn(0, 100) / 100.0
        // With no positive total, dividing would fail, so the current photo's own fraction stands
        // in.
        if (t.of <= 0) return within
        return ((t.done.coerceIn(0, t.of) + within) / t.of).coerceIn(0.0, 1.0)
    }

    enum class Action { COPY, TRY_AGAIN, CANCEL }

    companion object {
        /**
         * Read the card off the copy's own state, so this is a mapping and nothing else.
         *
         * [ImportState.Idle] shows a card only when connected with a positive [waiting] count.
         */
        fun of(state: ImportState, connected: Boolean, waiting: Int?): GlassesCopyCard? = when (state) {
            // Copying treats number minus one as done, so the photo in flight counts only through
            // filePercent in progress.
            ImportState.Starting -> Connecting
            is ImportState.Copying -> Copying(done = state.number - 1, of = state.count)
            // A finished copy shows how many photos it copied.
            is ImportState.Done -> Copied(state.copied)
            is ImportState.Failed ->
                if (state.why == ImportFailure.Cancelled) null else Problem(state.why)
            // A null, zero or negative waiting count, or no connection, shows no card.
            ImportState.Idle ->
                if (connected && waiting != null && waiting > 0) Waiting(waiting) else null
        }

        /** The card shows only on Today, under the All or Photos lens. */
        fun shows(`when`: DayTimeline.When, lens: DayLens): Boolean =
            `when` == DayTimeline.When.TODAY &&
                (lens == DayLens.ALL || lens == DayLens.PHOTOS)
    }
}
