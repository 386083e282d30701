package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONObject

/** The teardown row to show, or null while the loop is unavailable or
 * disabled. A running teardown shows its progress; otherwise a ready card,
 * then a failure, then the invitation to start. */
val LoopState.teardownRow: LoopTeardownRow?
    get() {
        if (!available || !enabled) return null
        val run = teardown
        // Running is checked before the card, so progress shows even while a ready card exists.
        if (run != null && run.state == LoopTeardownRun.State.Running) {
            return LoopTeardownRow.Reading(run.daysDone, run.daysTotal)
        }
        val shown = card
        if (shown != null) return LoopTeardownRow.Ready(shown)
        // A failed run shows only when there is no card, because a card outranks the failure.
        if (run?.state == LoopTeardownRun.State.Failed) return LoopTeardownRow.Failed
        return LoopTeardownRow.Start
    }

/** The current card, only while the loop is available and only when
 * [askedFor], trimmed and non-blank, names its id. */
fun LoopState.card(askedFor: String?): LoopCard? {
    val shown = card ?: return null
    if (!available) return null
    // A blank or whitespace-only request never matches, even a card whose id is blank.
    val want = askedFor?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return shown.takeIf { it.id == want }
}

/** One card line, accepted or refused. Null unless the card and the line are
 * both named. A blank edit sends no edit at all. */
fun LoopWire.decideCardLine(
    card: String,
    line: String,
    accepted: Boolean,
    edit: String? = null,
): LoopCommand? {
    val id = card.trim()
    val lineID = line.trim()
    if (id.isEmpty() || lineID.isEmpty()) return null
    val args = mutableMapOf(
        "card" to id,
        "line" to lineID,
        "decision" to if (accepted) "accepted" else "refused",
    )
    val edited = edit?.trim()?.takeIf(String::isNotEmpty)
    if (edited != null) args["edit"] = edited
    return LoopCommand("card.decide", args)
}

/** Starts a teardown run. */
fun LoopWire.runTeardown(): LoopCommand? = LoopCommand("teardown.run")

/** The boolean under [key], null when absent; any other type is unreadable. */
fun JSONObject.loopBool(key: String): Boolean? {
    // Absence and a wrong type differ here: absence gives null, and any non-Boolean value throws
    // Unreadable.
    val value = present(key) ?: return null
    if (value !is Boolean) throw Unreadable(key)
    return value
}
