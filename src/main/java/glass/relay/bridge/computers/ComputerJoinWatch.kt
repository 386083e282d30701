package glass.relay.bridge.computers

import glass.relay.bridge.onboarding.DesktopApp
import glass.relay.bridge.onboarding.DesktopDownloads

/**
 * Watches for a new computer to join the realm while setup runs, and tracks whether
 * the realm can be reached at all.
 *
 * The lifecycle is pure, so the tests walk it without the Activity in their way.
 */
class ComputerJoinWatch(
    // Names of the computers the realm already held when setup began. The computer that
    // joins is one that is not here yet. Null means nothing is known, and any computer
    // found is credited.
    before: List<JoinedComputer>? = null,
) {
    /**
     * Computers are matched by name only.
     */
    private val before = before?.mapTo(HashSet()) { it.name }

    /** True once the reach has stayed dead for [CANT_REACH_AFTER_MS] or longer. */
    var cantReach = false
        private set

    /** When the reach was first seen dead; null while it is up. */
    var unreachableSinceMs: Long? = null
        private set

    /** The one computer that joined. */
    var joined: JoinedComputer? = null
        private set

    /** True while join requests that just went away settle. */
    var settling = false
        private set

    /** A new computer in the realm that is not reachable. */
    var silent: JoinedComputer? = null
        private set

    val isWatching get() = joined == null

    /**
     * Order is priority: a joined computer outranks everything, and waiting join requests outrank
     * settling and the unreachable state.
     */
    fun stage(joins: List<MachineJoinRow>): Stage = when {
        // A var property cannot be smart-cast, so the null check above is repeated with !!.
        joined != null -> Stage.Joined(joined!!)
        joins.isNotEmpty() -> Stage.Asking
        settling -> Stage.Settling
        cantReach -> Stage.CantReach
        silent != null -> Stage.NotAnswering(silent!!)
        else -> Stage.Command
    }

    /**
     * Tracks how long the realm has been out of reach. Without a box there is nothing to
     * reach, so it never counts as unreachable.
     */
    fun reach(linkOpen: Boolean, answered: Boolean, nowMs: Long, hasBox: Boolean = true) {
        // Without a box, any link state counts as up.
        val up = !hasBox || (linkOpen && answered)
        if (up) {
            unreachableSinceMs = null
            cantReach = false
            return
        }
        // The first dead call stamps the start; later dead calls measure from it. Dead at 1000 and
        // still dead at 21000 gives 20000, which meets the limit.
        val since = unreachableSinceMs ?: nowMs.also { unreachableSinceMs = it }
        cantReach = nowMs - since >= CANT_REACH_AFTER_MS
    }

    /** Starts the unreachable clock over. */
    fun retryReach(nowMs: Long) {
        // The clock restarts at now rather than clearing, so a still-dead link needs another full
        // wait.
        unreachableSinceMs = nowMs
        cantReach = false
    }

    /**
     * Looks for computers that were not in the realm when setup began; the first reachable
     * one becomes the joined computer.
     */
    fun computers(now: List<JoinedComputer>) {
        if (joined != null) return
        // With no starting list, contains yields null, which is not true, so every computer counts
        // as a newcomer.
        val newcomers = now.filter { before?.contains(it.name) != true }
        // This is recomputed on each call, so a silent newcomer that leaves the list clears it; it
        // is set before the reachable check so it stays when no newcomer answers.
        silent = newcomers.firstOrNull { !it.reachable }
        val computer = newcomers.firstOrNull { it.reachable } ?: return
        joined = computer
        silent = null
        settling = false
    }

    /**
     * Returns true when the join requests all went away before any computer joined;
     * settling starts then.
     */
    fun joins(was: List<MachineJoinRow>, now: List<MachineJoinRow>): Boolean {
        // Only the step from some requests to none counts, and never once a computer has joined.
        val departed = joined == null && was.isNotEmpty() && now.isEmpty()
        if (departed) settling = true
        return departed
    }

    fun settled() {
        settling = false
    }

    data class Silent(val titleKey: String, val detailKey: String, val getNameKey: String?, val footLineKey: String)

    sealed class Stage {
        /** Nothing joined, asking, settling or failing yet. */
        data object Command : Stage()

        /** Join requests just went away; waiting for them to settle. */
        data object Settling : Stage()

        /** A new reachable computer joined. */
        data class Joined(val computer: JoinedComputer) : Stage()

        /** A new computer is in the realm but not reachable. */
        data class NotAnswering(val computer: JoinedComputer) : Stage()

        /** Join requests are waiting. */
        data object Asking : Stage()

        /** The realm has been out of reach for [CANT_REACH_AFTER_MS] or longer. */
        data object CantReach : Stage()
    }

    companion object {
        const val SETTLE_FOR_MS = 6000L

        /** How long the reach has to stay dead before setup believes it. */
        const val CANT_REACH_AFTER_MS = 20_000L

        const val ASK_EVERY_MS = 5_000L
        const val ASK_EVERY_IN_SETUP_MS = 2_000L

        // String keys for the setup screen.
        const val GET_KEY = "setup_computer_get"
        const val SKIP_KEY = "setup_computer_skip"
        const val SKIP_LINE_KEY = "setup_computer_skip_line"
        const val CHECKING_KEY = "setup_computer_checking"

        /** The string keys for a new computer that is in the realm but not answering. */
        fun silent(computer: JoinedComputer, downloads: DesktopDownloads = DesktopDownloads.KNOWN) =
            if (ComputerReach.isMac(computer.name)) {
                Silent("setup_computer_mac_silent", "setup_computer_mac_open",
                    if (downloads.mac) DesktopApp.nameKey(DesktopDownloads(true, false)) else null,
                    if (downloads.mac) SKIP_LINE_KEY
                    else DesktopApp.noticeKey(downloads) ?: SKIP_LINE_KEY)
            } else {
                Silent("setup_computer_silent", "setup_computer_open",
                    if (downloads.mac || downloads.windows) DesktopApp.nameKey(downloads) else null,
                    DesktopApp.noticeKey(downloads) ?: SKIP_LINE_KEY)
            }
    }
}
