package glass.relay.bridge.goals

import org.json.JSONObject

/**
 * Builds the commands sent over the wire, refusing input that is missing or out of range.
 */
object LoopWire {

    // Accepted ranges; values outside them are left out of the command.
    val ENERGY_SCALE = 1..10
    val SLEEP_RANGE = 0..1440

    /** Turns the loop on or off. */
    fun enable(on: Boolean) = LoopCommand("enable", mapOf("on" to on))

    /** The whole bottleneck order in one command; blank titles are dropped. */
    fun reorderBottlenecks(date: String, titles: List<String>): LoopCommand? {
        // Titles are trimmed and blanks dropped, keeping the given order; if none remain, nothing
        // is sent.
        val ordered = titles.mapNotNull { it.trim().takeIf(String::isNotEmpty) }
        val day = LoopDate.normalised(date) ?: return null
        if (ordered.isEmpty()) return null
        return LoopCommand("bottleneck.reorder", mapOf("date" to day, "titles" to ordered))
    }

    /**
     * A floor needs a known kind and non-blank text, or nothing is sent.
     */
    fun setFloor(kind: LoopFloorKind, text: String): LoopCommand? {
        if (kind == LoopFloorKind.Unknown) return null
        val t = text.trim().takeIf(String::isNotEmpty) ?: return null
        return LoopCommand("floor.set", mapOf("kind" to kind.wire, "text" to t))
    }

    fun retireFloor(id: String) = LoopCommand("floor.retire", mapOf("id" to id.trim()))

    /** Accepts or dismisses an adjustment; a blank date is left out. */
    fun decideAdjustment(date: String, accepted: Boolean) =
        LoopCommand("adjustment.decide", buildMap {
            put("decision", if (accepted) "accepted" else "dismissed")
            // This date is only trimmed, not passed through LoopDate.normalised.
            date.trim().takeIf(String::isNotEmpty)?.let { put("date", it) }
        })

    fun setPriority(text: String): LoopCommand? =
        trimmed(text)?.let { LoopCommand("priority.set", mapOf("text" to it)) }

    /** The morning's inputs and the outcome of the day. */
    fun checkIn(
        outcome: LoopOutcome,
        energy: Int?,
        blocker: String?,
        sleepMinutes: Int?,
        date: String? = null,
    ): LoopCommand? {
        if (outcome == LoopOutcome.Unknown) return null
        // A linked map keeps outcome first and the other fields in insertion order.
        val fields = linkedMapOf<String, Any>("outcome" to outcome.wire)
        // Energy outside 1 to 10 is dropped, but the check-in is still sent.
        if (energy != null && energy in ENERGY_SCALE) fields["energy"] = energy
        trimmed(blocker)?.let { fields["blocker"] = it }
        // The upper bound of 1440 minutes is a full day.
        if (sleepMinutes != null && sleepMinutes in SLEEP_RANGE) fields["sleep_minutes"] = sleepMinutes
        // An unparseable date is left out rather than refusing the check-in.
        LoopDate.normalised(date)?.let { fields["date"] = it }
        return LoopCommand("checkin", fields)
    }

    /** The one thing asked of the user for the day. */
    fun pulled(date: String?, text: String, avoided: Boolean = false): LoopCommand? {
        val day = LoopDate.normalised(date) ?: return null
        val t = trimmed(text) ?: return null
        val fields = linkedMapOf<String, Any>("date" to day, "text" to t)
        // Marks that the thing was avoided.
        if (avoided) fields["asked"] = "avoided"
        return LoopCommand("pulled", fields)
    }

    /**
     * Null and whitespace-only input both give null.
     */
    private fun trimmed(s: String?) = s?.trim()?.takeIf(String::isNotEmpty)

    /**
     * A correction marking a target done on the given day; only `hard_thing` and `move` qualify.
     */
    fun markDone(date: String?, target: String): JSONObject? {
        // Unlike the other builders, this returns the raw verb and args object.
        if (target != "hard_thing" && target != "move") return null
        val day = LoopDate.normalised(date) ?: return null
        return JSONObject()
            .put("verb", "score.correct")
            .put("args", JSONObject().put("date", day).put("target", target).put("text", "done").put("done", true))
    }
}
