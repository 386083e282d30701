package glass.relay.bridge.onboarding

/**
 * Deciding which narration to play, without playing it.
 *
 * Speech starts or stops in response to events: a screen appearing, a screen going, a line ending,
 * the conditions on this phone changing, the user turning narration on or off, or narration being
 * finished. Each event returns what the player should now do.
 *
 * It owns neither the mute setting's storage nor the audio.
 */
internal class Narrator(
    muted: Boolean = false,
) {
    /**
     * Insertion order backs [spoken]; once a line is in here, [appear] never starts it again.
     */
    private val said = LinkedHashSet<Narration>()

    /** The line of the screen that is showing, if any. */
    var screen: Narration? = null
        private set

    /** The line that is playing, if any. */
    var current: Narration? = null
        private set

    var muted = muted
        private set

    /** Set once [meet] has been called; nothing plays after that. */
    var finished = false
        private set

    /** What has been spoken so far, in order. */
    val spoken: Set<Narration> get() = said.toSet()

    /** A screen is on, with [line] as its narration (or none). Each line is played at most once. */
    fun appear(
        line: Narration?,
        conditions: Conditions,
    ): Command {
        if (finished) return Command.None
        screen = line
        if (line == null) return stopCurrent()
        // A screen shown again while its own line still plays keeps it going; any other
        // already-said line stops what is playing.
        if (line in said) return if (current == line) Command.None else stopCurrent()
        // Held lines are not recorded as said, so a later visit or an unmute can still play them.
        if (muted || conditions.holdsAutoplay) return stopCurrent()

        said += line
        current = line
        return Command.Play(line)
    }

    /** A screen is going. If its line is playing, it is stopped. */
    fun left(line: Narration?): Command {
        if (line == null) return Command.None
        // Clears the screen only if it is still this one, so a late leave after the next screen
        // appeared keeps that screen.
        if (screen == line) screen = null
        if (current != line) return Command.None
        current = null
        return Command.Stop
    }

    /**
     * The line finished playing.
     */
    fun ended(line: Narration) {
        // A late end for a line that is no longer current is ignored.
        if (current == line) current = null
    }

    /** The phone's state may have just made a spoken word unwelcome. */
    fun changed(conditions: Conditions): Command = if (current != null && conditions.silences) stopCurrent() else Command.None

    /**
     * The user turned narration off or on. Unmuting plays the line of the screen they are on.
     */
    fun setMuted(
        muted: Boolean,
        conditions: Conditions,
    ): Command {
        this.muted = muted
        if (muted) return stopCurrent()
        val waiting = screen
        // Checks silences, not holdsAutoplay, so unmuting plays even while a screen reader runs,
        // and replays a line already said.
        return if (finished || waiting == null || conditions.silences) {
            Command.None
        } else {
            said += waiting
            current = waiting
            Command.Play(waiting)
        }
    }

    /**
     * Ends narration for good. The mute setting is untouched.
     */
    fun meet(): Command {
        finished = true
        screen = null
        return stopCurrent()
    }

    private fun stopCurrent(): Command {
        // Stop is returned only while something plays, so a second stop yields None.
        if (current == null) return Command.None
        current = null
        return Command.Stop
    }

    /** What the player should now do. */
    sealed class Command {
        data object None : Command()

        data class Play(
            val line: Narration,
        ) : Command()

        data object Stop : Command()
    }

    /** What the phone is doing, as far as staying quiet is concerned. */
    data class Conditions(
        /** A conversation is going on. */
        val conversation: Boolean = false,
        /** The phone is silent. */
        val quiet: Boolean = false,
        /** A screen reader is running. */
        val screenReader: Boolean = false,
    ) {
        /** Must narration be silenced now? */
        internal val silences get() = conversation || quiet

        /**
         * Must a line not start on its own? Also true while a screen reader is running.
         */
        internal val holdsAutoplay get() = silences || screenReader
    }

    companion object {
        /** Key of the mute setting. */
        const val MUTED_KEY = "onboarding.narration.muted"
    }
}
