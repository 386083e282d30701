package glass.relay.bridge.glasses

import glass.relay.bridge.diagnostics.CrashStack

/**
 * What a turnOnCamera answer means, and when the glasses may be asked.
 */
object GlassesShutter {
    /**
     * Whether the camera may be asked for now: always after [CALL_CLEAR_WAIT_MS],
     * never while the glasses report a call, and after [CALL_SETTLE_MS] when no
     * work state is known.
     */
    fun mayAsk(
        workState: Int?,
        waitedMs: Long,
    ): Boolean {
        // The long wait wins over the work state: at 3000 ms even a calling state may be asked.
        if (waitedMs >= CALL_CLEAR_WAIT_MS) return true
        return when (workState) {
            WORK_CALLING -> false
            // With no known state, 0 to 999 ms gives false and 1000 ms or more gives true.
            null -> waitedMs >= CALL_SETTLE_MS
            else -> true
        }
    }

    /**
     * Status codes in a turnOnCamera answer, matched in refusal.
     */
    const val TAKEN = 0

    const val BUSY = 1

    const val ERROR = 2

    const val NO_SPACE = 3

    const val ALBUM = 0

    const val AI = 1

    const val USELESS_MODE = 4

    /**
     * Compared with the work state in mayAsk, not with an answer status.
     */
    const val WORK_CALLING = 5

    // How long a turnOnCamera answer is waited for.
    const val ANSWER_WAIT_MS = 11_000L

    // Past this wait the camera may be asked whatever the work state.
    const val CALL_CLEAR_WAIT_MS = 3_000L

    // With no known work state, the wait before the camera may be asked.
    const val CALL_SETTLE_MS = 1_000L

    const val GIVE_BACK_AFTER_SHUTTER_MS = 5_000L

    const val GIVE_BACK_AFTER_PICTURE_MS = 500L

    fun refusal(
        mode: Int,
        status: Int?,
        onCall: Boolean,
        language: String? = null,
    ): GlassesRefusal? =
        when (status) {
            // The picture was taken, so there is no refusal.
            TAKEN -> null
            // A null status means no answer came; the message shows whole seconds, 11000 / 1000 =
            // 11 s.
            null ->
                GlassesRefusal(
                    GlassesRefusal.Kind.TransferFailed,
                    GlassesCameraWords.didNotAnswer(language),
                    "turnOnCamera($mode) gave no answer in ${ANSWER_WAIT_MS / 1000} s",
                    "no_answer",
                )
            // A call changes only the wording and the code, "in_call" rather than "busy"; the kind
            // stays DeviceBusy.
            BUSY ->
                GlassesRefusal(
                    GlassesRefusal.Kind.DeviceBusy,
                    GlassesCameraWords.busy(language),
                    "turnOnCamera($mode) refused, status 1 (another working state${if (onCall) ": a call" else ""})",
                    if (onCall) "in_call" else "busy",
                    status,
                )
            NO_SPACE ->
                GlassesRefusal(
                    GlassesRefusal.Kind.DeviceBusy,
                    GlassesCameraWords.noSpace(language),
                    "turnOnCamera($mode) refused, status 3 (no space)",
                    "no_space",
                    status,
                )
            // Status 4 is reported as unsupported rather than as a failed transfer.
            USELESS_MODE ->
                GlassesRefusal(
                    GlassesRefusal.Kind.Unsupported,
                    GlassesCameraWords.couldNotTake(language),
                    "turnOnCamera($mode) refused, status 4 (a mode this pair does not offer)",
                    "mode_refused",
                    status,
                )
            ERROR ->
                GlassesRefusal(
                    GlassesRefusal.Kind.TransferFailed,
                    GlassesCameraWords.couldNotTake(language),
                    "turnOnCamera($mode) refused, status 2 (error)",
                    "error",
                    status,
                )
            else ->
                GlassesRefusal(
                    GlassesRefusal.Kind.TransferFailed,
                    GlassesCameraWords.couldNotTake(language),
                    "turnOnCamera($mode) refused, status $status",
                    "status",
                    status,
                )
        }

    // Turns an exception from turnOnCamera into a refusal.
    fun threw(
        mode: Int,
        error: Throwable,
        language: String? = null,
    ) = GlassesRefusal(
        GlassesRefusal.Kind.TransferFailed,
        GlassesCameraWords.couldNotTake(language),
        "turnOnCamera($mode) threw ${error.javaClass.simpleName}: ${error.message}",
        CrashStack.exception(error),
    )
}
