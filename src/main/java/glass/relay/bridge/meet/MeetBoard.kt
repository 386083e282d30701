package glass.relay.bridge.meet

import org.json.JSONObject

/**
 * What the meeting can show.
 *
 * Immutable: [apply] folds one envelope into a new board.
 */
data class MeetBoard(
        val state: MeetState? = null,
        val cards: Map<MeetChapter, MeetCard> = emptyMap(),
        val proofItems: Map<MeetChapter, List<MeetProof>> = emptyMap(),
        val needs: Map<MeetChapter, MeetNeed> = emptyMap(),
        val dones: Map<MeetChapter, MeetOutcome> = emptyMap(),
        val stateEnds: Map<MeetChapter, MeetOutcome> = emptyMap(),
        val scanLanded: Boolean = false,
        val steps: Map<MeetChapter, List<String>> = emptyMap(),
        val stated: Set<MeetChapter> = emptySet(),
        val abouts: Map<MeetChapter, String> = emptyMap(),
        /** Progress of the WORK chapter, merged from every state that carried it. */
        val work: MeetWork? = null,
        val activities: Map<MeetChapter, List<MeetActivity>> = emptyMap()
) {
  /** Every proof, per chapter. Lines only. */
  val proofs: Map<MeetChapter, List<String>>
    get() = proofItems.mapValues { (_, value) -> value.map { it.line } }

  /**
   * They have met this chapter: it was stated, or it has a card, an outcome, proof or a
   * need.
   */
  fun spoke(chapter: MeetChapter): Boolean =
      chapter in stated ||
          chapter in cards ||
          chapter in dones ||
          chapter in proofItems ||
          chapter in needs

  /**
   * They have done this part: it ended as done, knowledge has its summary or gave way to
   * progress, or work has a result.
   */
  fun workDone(chapter: MeetChapter): Boolean {
    // An explicit DONE end wins before any card is looked at, so a chapter ended as DONE counts
    // even while its knowledge card is still asking.
    if (dones[chapter] == MeetOutcome.DONE) return true

    // Knowledge that is still asking is not done.
    if (chapter == MeetChapter.KNOW && MeetKnowAsk.asking(cards[chapter])) return false

    // A summary of only whitespace does not count; it must have visible text.
    if (chapter == MeetChapter.KNOW && (cards[chapter] as? MeetCard.Know)?.summary?.isNotBlank() ==
        true) return true
    // Knowledge counts as done once progress has a card.
    if (chapter == MeetChapter.KNOW && cards[MeetChapter.PROGRESS] != null) return true

    // Work is done once a result has landed on its card.
    if (chapter == MeetChapter.WORK && (cards[chapter] as? MeetCard.Work)?.result != null) {
      return true
    }

    // Or once the merged work has a result.
    if (chapter == MeetChapter.WORK && work?.result != null) return true

    return false
  }

  /**
   * Apply one envelope, if [type] is one the meeting answers.
   *
   * [Applied.inbound] rides with the new board so callers can look at the envelope
   * without decoding it a second time.
   */
  fun apply(type: String, payload: JSONObject?): Applied? {
    // An unknown type or an unreadable payload returns null, and the caller keeps the old board
    // unchanged.
    val inbound = read(type, payload) ?: return null
    return Applied(apply(inbound), inbound)
  }

  data class Applied(val board: MeetBoard, val inbound: Inbound)

  fun apply(inbound: Inbound): MeetBoard =
      when (inbound) {
        is Inbound.State -> {
          // The state always replaces the previous one, even without a chapter, so line() follows
          // the latest state.
          val s = inbound.state
          val chapter = s.chapter
          // A chapter counts as stated even when this state carries no steps, about or activity.
          val stated = if (chapter != null) stated + chapter else stated
          // Empty steps leave the earlier steps in place; only clearSteps removes them.
          val steps = if (chapter != null && s.steps.isNotEmpty()) steps + (chapter to s.steps)
              else steps
          // A null about keeps the previous about for the chapter.
          val about = if (chapter != null && s.about != null) abouts + (chapter to s.about)
              else abouts
          // WORK progress is merged into what was already there.
          val work =
              if (chapter == MeetChapter.WORK && s.work != null) MeetWork.merged(work, s.work)
              else work
          // A WORK state without its own activity falls back to the runs inside `work`.
          val activity =
              if (s.activity.isEmpty() && chapter == MeetChapter.WORK) s.work?.activity ?: emptyList()
              else s.activity
          // An empty activity list keeps the chapter's earlier activities instead of clearing
          // them.
          val activities =
              if (chapter != null && activity.isNotEmpty()) this.activities + (chapter to activity)
              else this.activities
          // The scan counts as landed once KNOW reaches DONE, and stays landed.
          val landed =
              scanLanded || (chapter == MeetChapter.KNOW && s.phase == MeetState.Phase.DONE)
          // Without a chapter the ends stay; otherwise this state's end replaces the chapter's.
          val stateEnds =
              when {
                chapter == null -> stateEnds
                s.ended != null -> stateEnds + (chapter to s.ended!!)
                else -> stateEnds - chapter
              }
          // Cards, proofs, needs and dones pass through unchanged; a state only touches the fields
          // listed here.
          copy(
              state = s,
              scanLanded = landed,
              steps = steps,
              stated = stated,
              abouts = about,
              work = work,
              activities = activities,
              stateEnds = stateEnds
          )
        }
        is Inbound.Card -> {
          // A new card replaces any earlier card for the same chapter, and scanLanded never goes
          // back to false.
          val c = inbound.card
          copy(
              cards = cards + (c.chapter to c),
              scanLanded =
                  scanLanded || (c as? MeetCard.Know)?.summary?.isNotBlank() == true
          )
        }
        is Inbound.Proof ->
            copy(
                proofItems =
                    proofItems +
                        (inbound.proof.chapter to
                            ((proofItems[inbound.proof.chapter] ?: emptyList()) + inbound.proof)),
            )
        // The latest need per chapter.
        is Inbound.Need -> copy(needs = needs + (inbound.need.chapter to inbound.need))
        // An answer means the need is no longer waited on.
        is Inbound.Done ->
            copy(
                dones = dones + (inbound.done.chapter to inbound.done.outcome),
                needs = needs - inbound.done.chapter,
            )
      }

  /** Drops the chapter's need once it was handled. */
  fun handled(chapter: MeetChapter): MeetBoard = copy(needs = needs - chapter)

  /**
   * Merges WORK progress from a "meet.state" that arrives after work is over while another
   * chapter is current. Null when it does not apply.
   */
  fun takeLateWork(type: String, payload: JSONObject?, current: MeetChapter?, workOver: Boolean): MeetBoard? {
    // Late WORK progress only applies after work is over and while another chapter is current;
    // otherwise apply handles the state as usual.
    if (type != "meet.state" || !workOver || current == MeetChapter.WORK) return null
    // A null payload or a state for any other chapter gives null here.
    if (payload?.str("chapter") != MeetChapter.WORK.wire) return null
    // Only the "work" field is read: state, steps, stated and activities stay as they were, so the
    // current chapter's view is not disturbed.
    val s = MeetWork.decode(payload?.opt("work")) ?: return null
    return copy(work = MeetWork.merged(work, s))
  }

  fun takeLateWork(
      inbound: Inbound,
      current: MeetChapter?,
      workOver: Boolean,
  ): MeetBoard? {
    // The same rules as the JSON overload, on an envelope that read has already decoded.
    if (inbound !is Inbound.State || !workOver || current == MeetChapter.WORK) return null
    if (inbound.state.chapter != MeetChapter.WORK) return null
    // A WORK state without work progress leaves nothing to merge, so the result is null rather
    // than an unchanged copy.
    val s = inbound.state.work ?: return null
    return copy(work = MeetWork.merged(work, s))
  }

  /** They are back at a part they had left for later, so its LATER end is cleared. */
  fun comesBack(chapter: MeetChapter): MeetBoard =
      copy(
          dones =
              // Only a LATER end is cleared; any other stays.
              if (dones[chapter] == MeetOutcome.LATER) dones - chapter else dones,
          stateEnds =
              if (stateEnds[chapter] == MeetOutcome.LATER) stateEnds - chapter else stateEnds,
      )

  /** The part is open work again: every end of it is cleared. */
  fun reopened(chapter: MeetChapter): MeetBoard = copy(dones = dones - chapter, stateEnds = stateEnds - chapter)

  /** The chapter's end ([dones] first, then [stateEnds]), if any. */
  fun ended(chapter: MeetChapter): MeetOutcome? = dones[chapter] ?: stateEnds[chapter]

  /** Forgets the steps of [chapter]. */
  fun clearSteps(chapter: MeetChapter): MeetBoard = copy(steps = steps - chapter)

  /** The latest proof line for [chapter], if any. */
  fun proof(chapter: MeetChapter): String? = proofItems[chapter]?.lastOrNull()?.line

  /** The state's line, if the state has no chapter or is for [chapter]. */
  fun line(chapter: MeetChapter?): String? =
      state?.let { s -> if (s.chapter == null || s.chapter == chapter) s.line else null }

  /** One decoded envelope, so callers act on a decode instead of decoding again. */
  sealed class Inbound {
    data class State(val state: MeetState) : Inbound()
    data class Card(val card: MeetCard) : Inbound()
    data class Proof(val proof: MeetProof) : Inbound()
    data class Need(val need: MeetNeed) : Inbound()
    data class Done(val done: MeetDone) : Inbound()
  }

  companion object {
    /** Decode the envelopes a meeting answers to. Null for anything else, or unreadable. */
    fun read(type: String, payload: JSONObject?): Inbound? =
        when (type) {
          "meet.state" -> MeetState.decode(payload)?.let(Inbound::State)
          "meet.card" -> MeetCard.decode(payload)?.let(Inbound::Card)
          "meet.proof" -> MeetProof.decode(payload)?.let(Inbound::Proof)
          "meet.need" -> MeetNeed.decode(payload)?.let(Inbound::Need)
          "meet.done" -> MeetDone.decode(payload)?.let(Inbound::Done)
          else -> null
        }
  }
}
