/*
 * GrowthWire turns typed arguments into GrowthCommand values, each pairing a GrowthVerb with a
 * parameter map. Most builders pass their string ids through trimmed, and a missing required id or
 * an Unknown enum makes them return null instead of a command. Optional values are added only when
 * they pass a range check, and they are added to linkedMapOf maps so keys keep their insertion
 * order. journalList and goalsPast share their paging rules through paging. The object holds no
 * state, so its builders can be called in any order.
 */
package glass.relay.bridge.goals

/**
 * Builds the [GrowthCommand] for each [GrowthVerb] with its parameter map.
 *
 * An argument that cannot be sent (blank id, `Unknown` status or kind) yields
 * **`null`** rather than a command with a default value.
 */
object GrowthWire {

    // ---- Practice + readiness ----

    fun practiceNext(track: String? = null, step: String? = null, limit: Int? = null): GrowthCommand {
        // The map starts empty, so a call with no usable argument still yields a PracticeNext
        // command that carries no parameters.
        val params = linkedMapOf<String, Any>()
        val stepId = trimmed(step)
        val trackId = trimmed(track)
        // Step outranks track: practiceNext(track = "t1", step = " s2 ") sends only step_id =
        // "s2", and track_id is sent only when the step is null or blank.
        if (stepId != null) params["step_id"] = stepId
        else if (trackId != null) params["track_id"] = trackId
        // A limit of zero or below is dropped rather than clamped, so limit = 0 sends no limit
        // key.
        if (limit != null && limit > 0) params["limit"] = limit
        return GrowthCommand(GrowthVerb.PracticeNext, params)
    }

    /**
     * Only a blank track id makes this return null; the status goes out as its wire value without
     * a check of its own.
     */
    fun trackStatus(track: String, status: GrowthTrackStatus): GrowthCommand? {
        val trackId = trimmed(track) ?: return null
        return GrowthCommand(
            GrowthVerb.TrackStatus,
            mapOf("track_id" to trackId, "status" to status.wire),
        )
    }

    fun stepStatus(track: String, step: String, status: GrowthStep.Status): GrowthCommand? {
        // The track is checked before the step, and a blank value in either one returns null
        // before the status is looked at.
        val trackId = trimmed(track) ?: return null
        val stepId = trimmed(step) ?: return null
        // Unknown is never sent.
        if (status == GrowthStep.Status.Unknown) return null
        return GrowthCommand(
            GrowthVerb.StepStatus,
            mapOf("track_id" to trackId, "step_id" to stepId, "status" to status.wire),
        )
    }

    /**
     * The verb takes no arguments, so the command is built with no parameter map.
     */
    fun planRun(): GrowthCommand = GrowthCommand(GrowthVerb.PlanRun)

    fun practiceGrade(card: String, verdict: GrowthVerdict): GrowthCommand? {
        // The verdict adds no null case, so a blank card id is the only way this returns null.
        val cardId = trimmed(card) ?: return null
        return GrowthCommand(
            GrowthVerb.PracticeGrade,
            mapOf("card_id" to cardId, "verdict" to verdict.wire),
        )
    }

    // ---- Cards ----

    fun cardAccept(card: String): GrowthCommand? {
        val cardId = trimmed(card) ?: return null
        return GrowthCommand(GrowthVerb.CardAccept, mapOf("card_id" to cardId))
    }

    fun cardSuspend(card: String): GrowthCommand? {
        val cardId = trimmed(card) ?: return null
        return GrowthCommand(GrowthVerb.CardSuspend, mapOf("card_id" to cardId))
    }

    // ---- Listen ----

    fun listenPlay(item: String): GrowthCommand? {
        val itemId = trimmed(item) ?: return null
        return GrowthCommand(GrowthVerb.ListenPlay, mapOf("item_id" to itemId))
    }

    /**
     * Here a blank item id is the only way to get null.
     */
    fun listenPosition(item: String, positionMs: Long, finished: Boolean): GrowthCommand? {
        val itemId = trimmed(item) ?: return null
        return GrowthCommand(
            GrowthVerb.ListenPosition,
            mapOf("item_id" to itemId, "position_ms" to maxOf(0L, positionMs), "finished" to finished),
        )
    }

    fun listenSkip(item: String, block: GrowthBlock? = null): GrowthCommand? {
        val itemId = trimmed(item) ?: return null
        val params = linkedMapOf<String, Any>("item_id" to itemId)
        // When block is null, only item_id is sent.
        if (block != null) params["block"] = block.wire
        return GrowthCommand(GrowthVerb.ListenSkip, params)
    }

    fun listenRefresh(): GrowthCommand = GrowthCommand(GrowthVerb.ListenRefresh)

    // ---- Journal ----

    fun journalTyped(body: String, word: String? = null): GrowthCommand? {
        // Typed and paper entries share the JournalAdd verb and differ in their kind value; a
        // blank body returns null, while a blank word is just left out.
        val text = trimmed(body) ?: return null
        val params = linkedMapOf<String, Any>("kind" to "typed", "body" to text)
        trimmed(word)?.let { params["word"] = it }
        return GrowthCommand(GrowthVerb.JournalAdd, params)
    }

    /**
     * Paper capture carries attachment refs only. Blank entries and entries that do not
     * start with `att_` are dropped.
     */
    fun journalPaper(attachments: List<String>): GrowthCommand? {
        // Each entry is trimmed before the prefix test, so " att_9 " is kept as "att_9", "img_1"
        // is dropped, and the list keeps its order.
        val refs = attachments
            .mapNotNull { trimmed(it) }
            .filter { it.startsWith("att_") }
        if (refs.isEmpty()) return null // no attachments left, no command
        return GrowthCommand(
            GrowthVerb.JournalAdd,
            mapOf("kind" to "paper", "attachments" to refs),
        )
    }

    fun journalList(before: String? = null, limit: Int? = null): GrowthCommand =
        GrowthCommand(GrowthVerb.JournalList, paging(before, limit))

    fun journalRead(id: String): GrowthCommand? {
        val entryId = trimmed(id) ?: return null
        return GrowthCommand(GrowthVerb.JournalRead, mapOf("id" to entryId))
    }

    fun journalEdit(id: String, body: String): GrowthCommand? {
        val entryId = trimmed(id) ?: return null
        // The id is checked first, and a blank body also returns null, so an edit never sends
        // empty text.
        val text = trimmed(body) ?: return null
        return GrowthCommand(GrowthVerb.JournalEdit, mapOf("id" to entryId, "body" to text))
    }

    // ---- Habits ----

    fun habitAdd(name: String, kind: GrowthHabitKind, perWeek: Int? = null): GrowthCommand? {
        val display = trimmed(name) ?: return null
        if (kind == GrowthHabitKind.Unknown) return null // Unknown is never sent
        val params = linkedMapOf<String, Any>("name" to display, "kind" to kind.wire)
        // A perWeek outside 1..7 is omitted rather than clamped: perWeek = 8 still builds the
        // command, but without per_week.
        if (perWeek != null && perWeek in 1..7) params["per_week"] = perWeek
        return GrowthCommand(GrowthVerb.HabitAdd, params)
    }

    fun habitDid(habit: String, date: String? = null, minutes: Int? = null): GrowthCommand? {
        val habitId = trimmed(habit) ?: return null
        val params = linkedMapOf<String, Any>("habit_id" to habitId)
        // The date is sent as its trimmed text and is not parsed or checked for format.
        trimmed(date)?.let { params["date"] = it }
        // Minutes of zero or below are left out in the same way as a limit.
        if (minutes != null && minutes > 0) params["minutes"] = minutes
        return GrowthCommand(GrowthVerb.HabitDid, params)
    }

    fun habitRemove(habit: String): GrowthCommand? {
        val habitId = trimmed(habit) ?: return null
        return GrowthCommand(GrowthVerb.HabitRemove, mapOf("habit_id" to habitId))
    }

    // ---- Tracks ----

    fun trackAdd(goal: String? = null, topic: String? = null, kind: GrowthTrack.Kind): GrowthCommand? {
        // The kind is checked before goal or topic, so an Unknown kind returns null even when a
        // goal is given.
        if (kind == GrowthTrack.Kind.Unknown) return null
        val params = linkedMapOf<String, Any>("kind" to kind.wire)
        val goalId = trimmed(goal)
        val topicText = trimmed(topic)
        // A goal outranks a topic: with goal = "g1" and topic = "x", only goal_id is sent.
        if (goalId != null) params["goal_id"] = goalId
        else if (topicText != null) params["topic"] = topicText
        else return null // neither a goal nor a topic
        return GrowthCommand(GrowthVerb.TrackAdd, params)
    }

    fun trackCards(track: String, on: Boolean): GrowthCommand? {
        val trackId = trimmed(track) ?: return null
        // The on flag is sent for both true and false, so the same verb turns cards on or off.
        return GrowthCommand(GrowthVerb.TrackCards, mapOf("track_id" to trackId, "on" to on))
    }

    fun journalPlay(id: String): GrowthCommand? {
        val entryId = trimmed(id) ?: return null
        return GrowthCommand(GrowthVerb.JournalPlay, mapOf("id" to entryId))
    }

    fun goalsPast(before: String? = null, limit: Int? = null): GrowthCommand =
        GrowthCommand(GrowthVerb.GoalsPast, paging(before, limit))

    // ---- Proposals ----

    fun proposalKeep(id: String): GrowthCommand? {
        val proposalId = trimmed(id) ?: return null
        return GrowthCommand(GrowthVerb.ProposalKeep, mapOf("id" to proposalId))
    }

    fun proposalDismiss(id: String): GrowthCommand? {
        val proposalId = trimmed(id) ?: return null
        return GrowthCommand(GrowthVerb.ProposalDismiss, mapOf("id" to proposalId))
    }

    // ---- Admin ----

    fun bootstrapRun(): GrowthCommand = GrowthCommand(GrowthVerb.BootstrapRun)

    // ---- Shared validation ----

    private fun paging(before: String?, limit: Int?): Map<String, Any> {
        // Paging mirrors the other optional rules: a blank before is left out, and a limit of zero
        // or below is left out.
        val params = linkedMapOf<String, Any>()
        trimmed(before)?.let { params["before"] = it }
        if (limit != null && limit > 0) params["limit"] = limit
        return params
    }

    /** Blank → null: a blank argument never becomes a wire argument. */
    private fun trimmed(s: String?): String? {
        // The text is trimmed before the empty check, so "   " becomes null and " a " becomes "a".
        val t = s?.trim()
        return if (t.isNullOrEmpty()) null else t
    }
}
