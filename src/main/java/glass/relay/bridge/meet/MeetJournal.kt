package glass.relay.bridge.meet

import glass.relay.bridge.diagnostics.AppAct
import glass.relay.bridge.diagnostics.AppAct.Kind
import glass.relay.bridge.diagnostics.AppAct.Value
import glass.relay.bridge.onboarding.OnboardingStep
import kotlin.math.roundToLong

/**
 * How chapters and onboarding beats appear in the journal, as flow steps.
 *
 * What is recorded is which chapter started, how it ended and for how long,
 * plus closed-set reasons. Pure, because the mapping from our vocabulary to
 * the journal's is exactly the thing worth testing.
 */
object MeetJournal {
    /** The flow a live meeting writes into. */
    const val FLOW = "meeting"

    /** The flow onboarding beats write into. */
    const val SETUP_FLOW = "onboarding"

    /**
     * Start and end steps share the "chapter.<wire>." prefix, so one chapter's steps sort together
     * in the journal.
     */
    fun startName(chapter: MeetChapter) = "chapter.${chapter.wire}.start"

    /**
     * The outcome's wire takes the place of "start", e.g. "chapter.<wire>.<outcome wire>".
     */
    fun endName(chapter: MeetChapter, outcome: MeetOutcome) =
        "chapter.${chapter.wire}.${outcome.wire}"

    /**
     * Mode switches use their own "mode." prefix, so they never collide with chapter steps.
     */
    fun modeName(mode: MeetMode) = "mode.${mode.wire}"

    /** Onboarding's steps, as the journal names them. */
    fun beatName(step: OnboardingStep): String = when (step) {
        OnboardingStep.Welcome -> "welcome"
        OnboardingStep.SignIn -> "sign-in"
        OnboardingStep.ConnectGlasses -> "connect-glasses"
        OnboardingStep.Redeem -> "redeem"
        OnboardingStep.FindingOrder -> "finding-order"
        is OnboardingStep.AwaitingBox -> "awaiting-box"
        OnboardingStep.MeetAgent -> "meet-agent"
        OnboardingStep.AddComputer -> "add-computer"
        OnboardingStep.Done -> "done"
    }

    /**
     * For example, leaving SignIn gives "beat.sign-in.left".
     */
    fun beatLeftName(step: OnboardingStep) = "beat.${beatName(step)}.left"

    /** A session's opening event, with its mode and whether it resumed. */
    fun started(mode: MeetMode, resume: Boolean, alone: MeetChapter? = null, atMs: Long): AppAct =
        AppAct(Kind.FLOW_STEP, atMs, buildMap {
            put("flow", Value.Id(FLOW))
            put("step", Value.Id("start"))
            put("mode", Value.Id(mode.wire))
            put("resume", Value.Flag(resume))
            // The key is left out entirely when no chapter is given, rather than written as null.
            if (alone != null) put("alone", Value.Id(alone.wire))
        })

    /** A chapter starting on the phone. */
    fun chapterStarted(chapter: MeetChapter, mode: MeetMode, atMs: Long): AppAct =
        AppAct(Kind.FLOW_STEP, atMs, mapOf(
            "flow" to Value.Id(FLOW),
            "step" to Value.Id(startName(chapter)),
            "mode" to Value.Id(mode.wire),
        ))

    /**
     * A chapter ending on the phone.
     *
     * `seconds` is how long the chapter lasted, when known.
     */
    fun chapterEnded(
        chapter: MeetChapter,
        outcome: MeetOutcome,
        seconds: Double?,
        atMs: Long,
    ): AppAct =
        AppAct(Kind.FLOW_STEP, atMs, buildMap {
            put("flow", Value.Id(FLOW))
            put("step", Value.Id(endName(chapter, outcome)))
            // An unknown duration omits the field, so it cannot be mistaken for a zero-length
            // chapter.
            if (seconds != null) put("seconds", Value.Number(seconds))
        })

    fun switched(mode: MeetMode, reason: MeetTextReason?, atMs: Long): AppAct =
        AppAct(Kind.FLOW_STEP, atMs, buildMap {
            put("flow", Value.Id(FLOW))
            put("step", Value.Id(modeName(mode)))
            // Without a reason the event carries only flow and step.
            if (reason != null) put("reason", Value.Id(reason.wire))
        })

    /** A beat left without its click, in the onboarding flow. */
    fun beatLeft(step: OnboardingStep, seconds: Double, atMs: Long): AppAct =
        AppAct(Kind.FLOW_STEP, atMs, mapOf(
            "flow" to Value.Id(SETUP_FLOW),
            "step" to Value.Id(beatLeftName(step)),
            "seconds" to Value.Number(seconds),
        ))

    /** Elapsed seconds, never negative, rounded to the tenth. */
    fun seconds(fromMs: Long, toMs: Long): Double =
        (maxOf(0L, toMs - fromMs) / 100.0).roundToLong() / 10.0

    // ------------------------------------------------------------------
    // Single meeting-flow steps, each with optional extra fields.
    // ------------------------------------------------------------------

    private fun step(step: String, at: Long, vararg more: Pair<String, Value>) =
        AppAct(Kind.FLOW_STEP, at, mapOf(
            "flow" to Value.Id(FLOW),
            "step" to Value.Id(step),
        ) + more)

    /** A chapter prepare() held out, and why. */
    fun leftOut(left: MeetLeftOut, atMs: Long): AppAct =
        step("${left.chapter.wire}.left_out", atMs,
            "reason" to Value.Id(left.cause.closed(PHONE_CAUSES)))

    /** A box chapter the companion does not offer. */
    fun boxLacks(chapter: MeetChapter, atMs: Long): AppAct =
        step("${chapter.wire}.box_lacks", atMs)

    /** Our own start request was refused. */
    fun startRefused(chapter: MeetChapter, atMs: Long): AppAct =
        step("${chapter.wire}.start_refused", atMs)

    /** A box chapter gave up, with its reason when one came. */
    fun boxLeftOut(chapter: MeetChapter, reason: String?, atMs: Long): AppAct {
        // This is null only when no reason arrived. Any other reason comes back as a closed-set
        // value, at worst "other".
        val cause = boxCause(reason)
        // When no reason arrives, the event has no "reason" key at all.
        return if (cause == null) step("${chapter.wire}.box_left_out", atMs)
        else step("${chapter.wire}.box_left_out", atMs, "reason" to Value.Id(cause))
    }

    /** The safety net ended the chapter: it failed, or it was waited out. */
    fun safetyNet(chapter: MeetChapter, why: String, atMs: Long): AppAct =
        step("${chapter.wire}.safety_net", atMs,
            "why" to Value.Id(why.closed(setOf("failed", "waited"))))

    /** A failed chapter was recovered. */
    fun recovered(chapter: MeetChapter, how: String, atMs: Long): AppAct =
        step("${chapter.wire}.recovered", atMs,
            "how" to Value.Id(how.closed(setOf("asked_again"))))

    /** "preflight:no_door" → "no_door": strips a "preflight:" or "recovery:"
     *  prefix, keeps what comes before the next colon, and folds anything
     *  not in [BOX_CAUSES] to "other". */
    fun boxCause(reason: String?): String? {
        // A missing reason stays missing instead of becoming "other".
        if (reason == null) return null
        var kept: String = reason
        // Prefixes are checked in this order, once each. "recovery:preflight:no_door" loses only
        // "recovery:" and then folds to "other".
        for (prefix in listOf("preflight:", "recovery:")) {
            if (kept.startsWith(prefix)) kept = kept.removePrefix(prefix)
        }
        // "no_door:extra" gives "no_door". An unknown or empty cause gives "other".
        return kept.substringBefore(':').closed(BOX_CAUSES)
    }

    /** Anything that is not on its list becomes "other". */
    private fun String.closed(allowed: Set<String>): String =
        if (this in allowed) this else "other"

    /** Causes a chapter may be held out for on the phone. */
    val PHONE_CAUSES = setOf(
        "glasses_not_ready", "computer_not_ready", "touchpad_elsewhere",
        "in_text", "no_consent")

    /** Causes that may be journaled for a box chapter that gave up. */
    val BOX_CAUSES = setOf(
        "no_call_desk", "no_tool", "no_address", "not_for_them", "not_built",
        "nothing_to_connect", "no_opportunities", "nothing_to_play",
        "line_refused", "mailbox_refused", "call_failed",
        "no_bus", "no_door", "no_fitness_log", "no_meal_model", "no_pictures",
        "no_people", "no_line", "no_number", "no_credit",
        "no_mailbox", "mail_failed", "work_failed", "calendar_unanswered",
        "fitness_profile", "fitness_needs",
        "no_target", "meal_failed",
        "connected_already",
        "removed_from_setup",
    )
}
