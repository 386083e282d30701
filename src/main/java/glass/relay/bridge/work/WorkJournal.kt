package glass.relay.bridge.work

import glass.relay.bridge.diagnostics.AppAct

/**
 * The record of what the person did on the work screens. [Action] is
 * the vocabulary: one enumerated catalog. [Screen] names what an event
 * was done on.
 *
 * An event names what was done (ids, coarse levels); it never carries
 * the text of anything. A spoken send says *that* it happened and by
 * what means, not the words.
 */
object WorkJournal {
    /**
     * The wire strings are what the record carries. Renaming an enum constant leaves the record
     * unchanged, but editing a wire string changes the recorded value.
     */
    enum class Screen(val wire: String) {
        Work("work"),
        Peek("work.peek"),
        Earlier("work.earlier"),
        Settings("work.settings"),
    }

    enum class Action(val wire: String) {
        ProposalSend("work.proposal.send"),
        ProposalEdit("work.proposal.edit"),
        ProposalUndo("work.proposal.undo"),
        ProposalDismiss("work.proposal.dismiss"),
        ProposalTakeBack("work.proposal.take_back"),
        RuleKeep("work.rule.keep"),
        RuleRemove("work.rule.remove"),
        Trust("work.trust"),
        FaceOpen("work.face.open"),
        FaceStop("work.face.stop"),
        FaceRename("work.face.rename"),
        PeekUse("work.peek.use"),
        PeekSend("work.peek.send"),
        PeekOpenJob("work.peek.open_job"),
        StackNext("work.stack.next"),
        ActivitySend("work.activity.send"),
        ActivityEdit("work.activity.edit"),
        Swipe("work.swipe"),
        DraftPutAway("work.draft.put_away"),
    }

    /**
     * The closed values the fields may carry. The builder reduces
     * anything else to "other", so no free text can reach the record
     * through these fields.
     */
    internal val vias = setOf("tap", "swipe", "lock_screen", "voice")
    internal val kinds = setOf(
        "keep_going", "connect", "start", "stop_or_join", "ask", "from_notes", "rule",
    )
    internal val hows = setOf("typed", "spoken")
    internal val sections = setOf("waiting", "ready", "working", "done")
    /**
     * This set follows the Trust enum's wire values, so a new Trust entry becomes a valid "to"
     * value without editing this line.
     */
    internal val trusts = Trust.entries.map { it.wire }.toSet()
    internal val dirs = setOf("forward", "backward")
    internal val outcomes = setOf("ok", "refused", "failed", "cancelled", "skipped")

    /**
     * Build the field map for one action. Every string field passes
     * through its closed set above; a value outside it becomes "other".
     */
    fun fields(
        action: Action,
        outcome: String,
        via: String? = null,
        kind: String? = null,
        edited: Boolean? = null,
        how: String? = null,
        section: String? = null,
        to: String? = null,
        dir: String? = null,
    ): Map<String, AppAct.Value> = buildMap {
        put("action", AppAct.Value.Id(action.wire))
        // The outcome is always written. It is the only field besides action that is never left
        // out.
        put("outcome", AppAct.Value.Id(closed(outcome, outcomes)))
        if (via != null) put("via", AppAct.Value.Id(closed(via, vias)))
        if (kind != null) put("kind", AppAct.Value.Id(closed(kind, kinds)))
        // A Boolean has no free text to close off, so it needs no allowed set.
        if (edited != null) put("edited", AppAct.Value.Flag(edited))
        if (how != null) put("how", AppAct.Value.Id(closed(how, hows)))
        if (section != null) put("section", AppAct.Value.Id(closed(section, sections)))
        if (to != null) put("to", AppAct.Value.Id(closed(to, trusts)))
        if (dir != null) put("dir", AppAct.Value.Id(closed(dir, dirs)))
    }

    /** The outcome field, from what the action's result was. */
    fun outcome(result: WorkResult?, threw: Boolean): String = when {
        // A throw wins over any result: a call that threw is "failed" even if a result was also
        // passed.
        threw -> "failed"
        result == null -> "ok" // no result to judge: counts as sent
        // Only an explicit false is refused. Every other value of ok falls through to "ok".
        result.ok == false -> "refused"
        else -> "ok"
    }

    /**
     * The match is exact and case-sensitive, so "Tap" or " tap" becomes "other".
     */
    private fun closed(value: String, allowed: Set<String>): String =
        if (value in allowed) value else "other"
}
