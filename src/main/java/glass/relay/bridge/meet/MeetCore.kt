package glass.relay.bridge.meet

import glass.relay.bridge.glasses.GlassesModel

/** The glasses model as spelled on the wire: `aiGlasses` or `v06`. */
val GlassesModel.meetWire: String
  get() = when (this) {
    GlassesModel.AiGlasses -> "aiGlasses"
    GlassesModel.V06 -> "v06"
  }

/**
 * Can this chapter stand up here?
 *
 * A chapter in [MeetFacts.boxLacks] or missing from [MeetFacts.drawn] never applies; [PEOPLE]
 * never applies at all. The rest depend on what is paired and what the facts allow.
 */
fun MeetChapter.applies(facts: MeetFacts): Boolean {
  // These checks run before the per-chapter rule, so even an always-true chapter fails when
  // lacking or not drawn.
  if (this in facts.boxLacks || this !in facts.drawn) return false
  return when (this) {
    MeetChapter.WORK -> true
    MeetChapter.HELLO -> true
    MeetChapter.KNOW -> true
    MeetChapter.PROGRESS -> true
    MeetChapter.APPS -> true
    MeetChapter.PLAY -> true
    MeetChapter.PEOPLE -> false
    // CALLS and EMAIL are both withheld while facts.review is set.
    MeetChapter.CALLS -> !facts.review
    MeetChapter.EMAIL -> !facts.review
    MeetChapter.TIMEBACK -> true
    MeetChapter.SMARTER -> true
    MeetChapter.CALENDAR -> true
    // Opens only when there is at least one finance door to show.
    MeetChapter.FINANCE -> facts.financeDoors.isNotEmpty()
    MeetChapter.FITNESS -> true
    MeetChapter.GLASSES -> facts.glasses != null
    // VIDEO needs paired glasses and filmsVideo together.
    MeetChapter.VIDEO -> facts.glasses != null && facts.filmsVideo
    // EARBUDS stands only without glasses, so it never applies together with GLASSES.
    MeetChapter.EARBUDS -> facts.glasses == null
    MeetChapter.STOP -> facts.stopsByDoubleTap
    MeetChapter.AGENTS -> facts.computer != null && facts.agentsOnComputer
  }
}

/**
 * Why a chapter cannot stand up *right now*, or null when it can: the glasses or the computer is
 * not ready, or the chapter cannot be walked in the current [mode].
 */
fun MeetChapter.preflight(facts: MeetFacts, mode: MeetMode = MeetMode.VOICE): String? =
  when (this) {
    // Preflight does not check applies; callers need both.
    MeetChapter.GLASSES, MeetChapter.VIDEO -> if (facts.glassesReady) null else "glasses_not_ready"
    // AGENTS requires a ready computer even when none is paired.
    MeetChapter.AGENTS ->
      if (facts.computerReady) null else "computer_not_ready"
    // Only a paired computer has to be ready here.
    MeetChapter.entries[4] ->
      if (facts.computer != null && !facts.computerReady) "computer_not_ready" else null
    // Needs a voice session, ready glasses and a touchpad that reaches them.
    MeetChapter.STOP -> when {
      // Text mode is reported first, so a text session with unready glasses answers "in_text".
      mode == MeetMode.TEXT -> "in_text"
      !facts.glassesReady -> "glasses_not_ready"
      !facts.touchpadReaches -> "touchpad_elsewhere"
      else -> null
    }
    else -> null
  }
