package glass.relay.bridge.goals

import glass.relay.bridge.day.Unreadable
import glass.relay.bridge.day.present
import org.json.JSONArray
import org.json.JSONObject

/** What was just heard, newest first. */
val LoopState.heardToday: List<LoopHeard>
    get() = if (available && enabled) newestFirst(heard.orEmpty()) { it.saidAt } else emptyList()

/**
 * Unlike heardToday, this lookup ignores available and enabled, so it finds an item a disabled
 * state still holds.
 */
fun LoopState.heardItem(id: String): LoopHeard? = heard?.firstOrNull { it.id == id }

/** Whether there are unread heard items. */
val LoopState.hasUnreadHeard: Boolean get() = available && enabled && unreadHeard > 0

/**
 * Decide on a heard item, with an optional reason.
 * Null without an identifier to address.
 */
fun LoopWire.decideHeard(
    id: String,
    decision: LoopHeardDecision,
    why: String? = null
): LoopCommand? {
    // A blank or all-space id gives no command rather than one addressed to an empty id.
    val target = id.trim().takeIf { it.isNotEmpty() } ?: return null
    val payload = mutableMapOf("id" to target, "decision" to decision.wire)
    // A blank reason is left out of the payload, not sent as an empty string.
    why?.trim()?.takeIf { it.isNotEmpty() }?.let { payload["why"] = it }
    return LoopCommand("heard.decide", payload)
}

/**
 * Ask to forget something; a date and an id narrow it down when given
 * and not blank.
 */
fun LoopWire.forget(what: String, date: String? = null, id: String? = null): LoopCommand {
    // The subject is always sent, even when it trims to empty; only date and id are dropped when
    // blank.
    val payload = mutableMapOf("what" to what.trim())
    date?.trim()?.takeIf { it.isNotEmpty() }?.let { payload["date"] = it }
    id?.trim()?.takeIf { it.isNotEmpty() }?.let { payload["id"] = it }
    return LoopCommand("forget", payload)
}

/** Coaching notes, newest first. */
val LoopState.coachingNotes: List<LoopCoachingNote>
    get() = if (available && enabled) newestFirst(coaching.orEmpty()) { it.happenedAt } else emptyList()

val LoopState.latestCoaching: LoopCoachingNote? get() = coachingNotes.firstOrNull()

/** Whether there are unread coaching notes. */
val LoopState.hasUnreadCoaching: Boolean get() = available && enabled && unreadCoaching > 0

/** Deletions worth showing: null when there is nothing to list, review or count. */
val LoopState.shownDeletions: LoopDeletions?
    get() = deletions?.takeIf {
        // A missing 90-day count reads as zero, so a list with no items, no unread and no count is
        // not shown.
        available && enabled && (it.items.isNotEmpty() || it.unreadItems != 0 || (it.deleted90d ?: 0) != 0)
    }

/** Restore a deleted item; null without an identifier to address. */
fun LoopWire.restoreDeletion(id: String, why: String? = null): LoopCommand? {
    val target = id.trim().takeIf { it.isNotEmpty() } ?: return null
    val payload = mutableMapOf("id" to target)
    why?.trim()?.takeIf { it.isNotEmpty() }?.let { payload["why"] = it }
    return LoopCommand("deletion.restore", payload)
}

/** A boolean field: missing is false, booleans direct, numbers true when non-zero. */
internal fun JSONObject.loopFlag(key: String): Boolean = when (val v = present(key)) {
    null -> false
    is Boolean -> v
    is Number -> v.toDouble() != 0.0
    else -> throw Unreadable(key)
}

/**
 * Each array entry read on its own: an entry that will not read is dropped
 * and counted. A missing array reads as empty.
 */
internal fun <T : Any> readEach(v: Any?, decode: (JSONObject) -> T): Pair<List<T>, Int> {
    // A value that is not an array, such as a string, also reads as empty, with nothing counted as
    // dropped.
    val array = v as? JSONArray ?: return emptyList<T>() to 0
    val entries = (0 until array.length()).map { index ->
        (array.opt(index) as? JSONObject)?.let { runCatching { decode(it) }.getOrNull() }
    }
    // Non-object entries and entries whose decode throws both count as dropped: [object, 3, bad
    // object] gives one item and 2.
    return entries.filterNotNull() to entries.count { it == null }
}

/**
 * Newest first: items with a time lead, items without one follow, and
 * ties keep their read order.
 */
internal fun <T> newestFirst(items: List<T>, at: (T) -> Long?): List<T> =
    items.withIndex()
        .sortedWith { first, second ->
            val a = at(first.value)
            val b = at(second.value)
            when {
                // Later times first: times 5 and 9 order as 9, then 5.
                a != null && b != null && a != b -> b.compareTo(a)
                a != null && b == null -> -1
                a == null && b != null -> 1
                else -> first.index.compareTo(second.index)
            }
        }
        .map { it.value }
