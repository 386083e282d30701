package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said
import glass.relay.bridge.door.FrameFollow

/**
 * What the Meet stage is showing, derived from the stage of a [MeetState].
 */
sealed class MeetStage {

    /**
     * A job running on a computer, with the machine it runs on and the browser
     * it is shown in, when known.
     */
    data class Computer(
        val job: String,
        val machine: String?,
        val browser: MeetState.Stage.Browser? = null,
    ) : MeetStage()

    /** The call screen. */
    data object Call : MeetStage()

    /** The ready mark; also the fallback when nothing better is known. */
    data object Mark : MeetStage()

    /** Media is playing on the stage. */
    data object Media : MeetStage()

    /** Only a [Computer] stage has a caption. */
    val caption: Said?
        get() = when (val stage = this) {
            is Computer -> caption(stage.machine, browser = stage.browser)
            Call, Mark, Media -> null
        }

    companion object {
        /**
         * What the frame should follow, or null when there is nothing to follow.
         */
        fun watch(
            state: MeetState?,
            chapter: MeetChapter,
            workJob: String?,
            computer: String?,
        ): FrameFollow.Whose? {
            // With no state, the work chapter still follows the given workJob and computer.
            val stage = state?.stage
            if (chapter == MeetChapter.WORK) {
                // A call or media on the stage leaves nothing to follow.
                if (stage?.kind == MeetState.Stage.Kind.CALL ||
                    stage?.kind == MeetState.Stage.Kind.MEDIA) return null
                // The stage's own job and computer win over the given ones;
                // an own browser drops the computer altogether.
                return FrameFollow.Whose.Stage(
                    stage?.job ?: workJob,
                    if (stage?.browser == MeetState.Stage.Browser.OWN) null
                    else stage?.computer ?: computer,
                )
            }
            // Outside the work chapter, only a computer stage with a job gives a job to follow;
            // landed is left false here.
            val answer = of(state)
            return when (answer) {
                is Computer -> FrameFollow.Whose.Job(answer.job)
                Call, Mark, Media -> null
            }
        }

        /**
         * The stage for [state]. Once [landed], anything but a call counts as media.
         */
        fun of(state: MeetState?, landed: Boolean = false): MeetStage {
            // The landed check runs before the null check, so a landed null state gives Media
            // rather than Mark.
            if (landed && state?.stage?.kind != MeetState.Stage.Kind.CALL) return Media
            val stage = state?.stage ?: return Mark
            return when (stage.kind) {
                MeetState.Stage.Kind.MARK -> Mark
                // A computer stage without a job has nothing to name, so it falls back to the
                // ready mark.
                MeetState.Stage.Kind.COMPUTER -> stage.job?.let { job ->
                    Computer(job, stage.computer, stage.browser)
                } ?: Mark
                MeetState.Stage.Kind.CALL -> Call
                MeetState.Stage.Kind.MEDIA -> Media
            }
        }

        /**
         * The own-browser caption, or the live caption naming the machine.
         */
        fun caption(machine: String?, browser: MeetState.Stage.Browser?): Said =
            if (browser == MeetState.Stage.Browser.OWN) Said.Key(OWN_BROWSER_KEY)
            else watchCaption(machine?.let(::machineName))

        /** The live caption, naming the machine when there is one. */
        fun watchCaption(machine: String?): Said {
            val name = nonEmpty(machine)
            return if (name == null) Said.Key("meet_stage_live")
            else Said.Key("meet_stage_live_on", name)
        }

        /** Machine ids mapped to Apple's marketing names. */
        private val APPLE_NAMES = mapOf(
            "macbook" to "MacBook",
            "macbook-pro" to "MacBook Pro",
            "macbook-air" to "MacBook Air",
            "imac" to "iMac",
            "mac-mini" to "Mac mini",
            "macmini" to "Mac mini",
            "mac-studio" to "Mac Studio",
            "mac-pro" to "Mac Pro",
            "mac" to "Mac",
        )

        /** The line naming the computer the work runs on, or null when there is none to show. */
        fun workLine(computer: String?, state: MeetState?): Said.Key? =
            workComputer(computer, state)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { Said.Key("meet_on_computer", machineName(it)) }

        /** The computer to name for the work; null when the stage already shows it. */
        fun workComputer(computer: String?, state: MeetState?): String? {
            val stage = state?.stage
            // This is the same condition under which the stage caption already names the machine
            // (a Computer stage or an own browser), so the computer is not named twice.
            return if (stage?.browser == MeetState.Stage.Browser.OWN ||
                (stage?.kind == MeetState.Stage.Kind.COMPUTER && stage?.job != null)
            ) null
            else computer
        }

        /** The marketing name for a known Apple machine id, else the trimmed input. */
        fun machineName(raw: String): String {
            val trimmed = raw.trim()
            // Lookup ignores case and treats spaces as hyphens, so " Mac Mini " gives "Mac mini";
            // an unknown id such as "linux box" comes back trimmed as "linux box".
            return APPLE_NAMES[trimmed.lowercase().replace(" ", "-")] ?: trimmed
        }

        /** Caption keys. */
        const val ON_COMPUTER_KEY = "meet_on_computer"
        const val LIVE_KEY = "meet_stage_live"
        const val LIVE_ON_KEY = "meet_stage_live_on"
        const val OWN_BROWSER_KEY = "meet_stage_own_browser"
    }
}
