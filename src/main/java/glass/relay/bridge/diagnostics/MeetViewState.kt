package glass.relay.bridge.diagnostics

import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.meet.MeetMode
import glass.relay.bridge.meet.MeetState

/**
 * What the meet screen showed: which chapter, which foot action, whether the accept and dismiss
 * lines were up, which caption sat under the line, which phase's screen was up, and the mode.
 * Encodes as one [AppEventKind.MeetChapter] event.
 */
data class MeetViewState(
    val chapter: MeetChapter,
    val foot: Foot,
    val go: Go,
    val later: Later,
    val caption: Caption,
    val state: State?,
    val mode: MeetMode,
    val fid: String?,
) {
    /** The foot action shown on the screen. */
    enum class Foot(val wire: String) {
        Empty("empty"), Decline("decline"), Proceed("proceed"),
    }

    /** Whether the foot's accept line was on the screen. */
    enum class Go(val wire: String) {
        On(""), Off("off"), Hidden("hidden"),
    }

    /** Whether the soft dismiss line was on the screen. */
    enum class Later(val wire: String) {
        Shown("shown"), Hidden("hidden"),
    }

    /** Which caption line was shown. Need wins, then the live voice read, then the state verb,
     *  then nothing. */
    enum class Caption(val wire: String) {
        Line("line"), Need("need"), State("state"), None("none");
    }

    /** The wire value of the session phase whose screen was up. */
    enum class State(val wire: String) {
        Opening("opening"), Working("working"), Waiting("waiting"), Asking("asking"),
        Done("done"), Failed("failed"), Other("other");

        companion object {
            fun of(phase: MeetState.Phase): State = when (phase) {
                MeetState.Phase.OPENING -> Opening
                MeetState.Phase.WORKING -> Working
                MeetState.Phase.WAITING -> Waiting
                MeetState.Phase.ASKING -> Asking
                MeetState.Phase.DONE -> Done
                MeetState.Phase.FAILED -> Failed
            }
        }
    }

    /** The [AppEventKind.MeetChapter] draft for this view. */
    val event: AppEvent.Draft
        get() = AppEvent.Draft(
            kind = AppEventKind.MeetChapter,
            name = chapter.wire,
            fid = fid,
            fields = fields,
        )

    val fields: Map<String, AppEventValue>
        get() = buildMap {
            put("phase", AppEventValue.Id("view"))
            put("foot", AppEventValue.Id(foot.wire))
            put("", AppEventValue.Id(go.wire))
            put("later", AppEventValue.Id(later.wire))
            put("caption", AppEventValue.Id(caption.wire))
            put("mode", MeetEvents.mode(mode))
            state?.let { put("state", AppEventValue.Id(it.wire)) }
        }

    override fun toString(): String =
        "MeetViewState(chapter=$chapter, foot=$foot$go, later=$later, caption=$caption, state=$state, mode=$mode$fid)"

    companion object {
        /**
         * The caption's precedence. Need wins, then the live voice read, then the state verb,
         * then nothing.
         */
        fun caption(need: Boolean, voiceLine: Boolean, stateLine: Boolean): Caption = when {
            need -> Caption.Need
            voiceLine -> Caption.Line
            stateLine -> Caption.State
            else -> Caption.None
        }

        fun of(
            chapter: MeetChapter,
            foot: MeetFoot,
            caption: Caption,
            state: MeetState.Phase?,
            mode: MeetMode,
            needFrame: String? = null,
            stateFrame: String? = null,
        ): MeetViewState = MeetViewState(
            chapter = chapter,
            foot = when (foot) {
                MeetFoot.Empty -> Foot.Empty
                is MeetFoot.Decline -> Foot.Decline
                is MeetFoot.Proceed -> Foot.Proceed
            },
            go = if (foot.proceeds) Go.On else Go.Hidden,
            later = if (foot is MeetFoot.Decline) Later.Shown else Later.Hidden,
            caption = caption,
            state = state?.let { State.of(it) },
            mode = mode,
            // Only the need and state captions carry a frame id.
            fid = when (caption) {
                Caption.Need -> MeetEvents.frameId(needFrame)
                Caption.State -> MeetEvents.frameId(stateFrame)
                Caption.Line, Caption.None -> null
            },
        )
    }
}
