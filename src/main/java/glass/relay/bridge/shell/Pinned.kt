package glass.relay.bridge.shell

import glass.relay.bridge.conversation.ClipboardOffer
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.CopyableValue
import glass.relay.bridge.conversation.Speaker
import glass.relay.bridge.goals.GoalsBoard
import glass.relay.bridge.goals.LoopBottleneck
import glass.relay.bridge.goals.LoopState
import glass.relay.bridge.link.RelaydLink

/**
 * PIN LOGIC, self-contained and pure.
 *
 * NOTHING here imports Android, Ktor, or Compose: the live-card
 * ladder, the pinned value, and the bottleneck step are decided in
 * logic, and the shell only renders what this decides.
 */
object Pinned {
    /** The bottleneck step the relay has published, when its title is not
     * blank, else null (the card simply does not show). */
    fun bottleneck(loop: LoopState?, link: RelaydLink.State): LoopBottleneck? {
        val s = GoalsBoard.of(loop, null, link).scores
        // A title of only whitespace counts as blank, so no card shows.
        return s?.bottleneck?.run { if (title.trim().isEmpty()) null else this }
    }

    /** The kinds of live card. Copying wins outright, then Handoff, then
     * Ride, then the quiet Notice, so a value can never be hidden behind
     * the notice. */
    enum class Live {
        /**
         * Declaration order is not the rank; only of() decides which card wins.
         */
        Notice,
        Handoff,
        Copying,
        Ride,
        ;

        companion object {
            fun of(notice: Boolean, handoff: Boolean, copying: Boolean, ride: Boolean): Live? = when {
                copying -> Copying
                handoff -> Handoff
                ride -> Ride
                notice -> Notice
                else -> null
            }
        }
    }

    class LiveCard {
        var live: List<Live> = emptyList()
            private set

        // What each live card pinned when last updated: a card stays in its
        // place only while it still pins the same text.
        private var keys: Map<Live, String> = emptyMap()

        val showing: Live?
            get() = live.lastOrNull()

        // New arrivals go after the cards already live, highest rank last so
        // it shows; cards already live keep their place, so a card never
        // jumps around under you while others come and go.
        fun update(notice: String?, handoff: String?, copying: Boolean, ride: Boolean) {
            val now = buildMap {
                notice?.let { put(Live.Notice, it) }
                handoff?.let { put(Live.Handoff, it) }
                // Copying and Ride pin the empty string, so they keep their place for as long as
                // their flag stays on.
                if (copying) put(Live.Copying, "")
                if (ride) put(Live.Ride, "")
            }
            // A card whose pinned text changed is dropped here and comes back as an arrival,
            // moving to the end.
            val kept = live.filter { now[it] != null && now[it] == keys[it] }.toMutableList()
            val fresh = now.keys
                .filter { it !in kept }
                .toMutableSet()
            val arrivals = ArrayList<Live>()
            while (true) {
                val next = Live.of(
                    notice = Live.Notice in fresh,
                    handoff = Live.Handoff in fresh,
                    copying = Live.Copying in fresh,
                    ride = Live.Ride in fresh,
                ) ?: break
                // The highest rank is picked first but inserted at the front, so it ends last and
                // shows. For example, fresh Notice and Ride give [Notice, Ride].
                arrivals.add(0, next)
                fresh.remove(next)
            }
            live = kept + arrivals
            // Keys are replaced whole, so a card missing from one update counts as new the next
            // time.
            keys = now
        }
    }

    /** The pin card's content plus the conversation line it came from, if any. */
    data class Value(val value: String, val label: String? = null, val line: String? = null) {
        /** True when the value came from a clipboard offer rather than a
         * conversation line. */
        val offered: Boolean get() = line == null

        companion object {
            fun of(offer: ClipboardOffer?, lines: List<ConversationLine>, retired: String?): Value? = when {
                // An offer beats any conversation line and leaves line null, which is what marks
                // the value as offered.
                offer != null -> Value(offer.value, label = offer.label)
                // Only the newest non-work line can be pinned, and only when
                // it is a settled box line that has not been retired.
                else -> lines.lastOrNull { it.speaker != Speaker.Work }
                    ?.takeIf { it.speaker == Speaker.Box && it.settled }
                    ?.takeIf { it.id != retired }
                    ?.let { CopyableValue.of(it.text)?.let { v -> Value(v, line = it.id) } }
            }
        }
    }
}
