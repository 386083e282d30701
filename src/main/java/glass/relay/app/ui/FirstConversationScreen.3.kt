/*
 * Builds the meeting view state the glass shows for the open chapter, from the conversation lines
 * and the board. A small helper also reads the current screen text. Setup checks come first, then
 * any chapter whose screen takes over suppresses the caption. Otherwise the caption kind is picked
 * from three presence flags before everything is assembled.
 */
package glass.relay.app.ui

import androidx.compose.runtime.MutableState
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Speaker
import glass.relay.bridge.diagnostics.MeetViewState
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetCalendar
import glass.relay.bridge.meet.MeetCaption
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetPeople
import glass.relay.bridge.meet.MeetWorkScreen

/** Reads the text currently held by [state]. */
private fun firstConversationScreenText(
    state: MutableState<String>,
): String = state.value

/**
 * The meeting view state for [current]. `null` when everything is already set or no
 * chapter is open.
 */
private fun meetViewState(
    allSet: Boolean,
    current: MeetChapter?,
    foot: MeetFoot?,
    lines: List<ConversationLine>,
    stateAnchor: String?,
    board: MeetBoard,
    mode: MeetMode?,
    needFrames: Map<MeetChapter, String>,
    stateFrame: String?,
): MeetViewState? {
    // allSet is checked before the chapter, so a finished setup yields null even when a chapter is
    // open; the takesOver calls below therefore always receive false.
    if (allSet) return null
    val chapter = current ?: return null
    // A chapter whose screen takes over the glass gets no caption.
    val takesOver = MeetWorkScreen.takesOver(chapter, allSet) ||
        MeetCalendar.takesOver(chapter, allSet, board) ||
        MeetPeople.takesOver(chapter, allSet, board)
    // The lines from the anchor on, leaving out the anchor line itself.
    val sinceAnchor = lines
        .dropWhile { stateAnchor != null && it.id != stateAnchor }
        .drop(if (stateAnchor != null) 1 else 0)
    // The last non-blank thing the box said since the anchor.
    val boxText = sinceAnchor.lastOrNull { it.speaker == Speaker.Box }
        ?.text?.trim()?.takeIf { it.isNotEmpty() }
    // A blank or whitespace-only board line counts as absent, just like a blank box reply.
    val boardCaption = MeetCaption.of(null, board.line(chapter))
        ?.trim()?.takeIf { it.isNotEmpty() }
    // A takeover wins even when a hint, box text or board caption exists.
    val caption = if (takesOver) {
        MeetViewState.Caption.None
    } else {
        // Only presence is passed, not the texts; for example, a hint with no box text and a board
        // line gives (true, false, true).
        MeetViewState.caption(
            board.needs[chapter]?.hint != null,
            boxText != null,
            boardCaption != null,
        )
    }
    // A chapter with no entry in needFrames passes a null frame.
    return MeetViewState.of(
        chapter,
        foot,
        caption,
        board.state?.phase,
        mode,
        needFrames[chapter],
        stateFrame,
    )
}
