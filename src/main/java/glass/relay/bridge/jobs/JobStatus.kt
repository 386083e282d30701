/*
 * Derives a job's display status from an agent session, an optional outcome, a stop flag and
 * whether the link is online. The companion's of() checks the link first, then the connection,
 * then the run state, in a fixed order, and returns a Kind plus an optional place. stillStopping
 * and delivered are separate timing and state checks that sit beside it.
 */
package glass.relay.bridge.jobs

/**
 * 任务的进度,由会话状态派生。
 */
public data class JobStatus(
        val kind: Kind,
        /** 离线或不应答时为 null。 */
        val place: JobPlace?,
) {
    public sealed class Kind {
        /** 链路离线。 */
        public data object Offline : Kind()

        /** 会话未连接;computer 为其所在机器的称呼。 */
        public data class NotAnswering(val computer: String?) : Kind()

        /** 等待中(Waiting,或 Running 且有待处理项)。 */
        public data object Waiting : Kind()

        /** 正在运行。 */
        public data object Working : Kind()

        /** 已按停止、仍在运行(最长 [STOPPING_HELD_MS])。 */
        public data object Stopping : Kind()

        /** 已结束,附结果。 */
        public data class Finished(val outcome: DoneOutcome) : Kind()
    }

    /**
     * True for Working, Waiting and Stopping; Offline, NotAnswering and Finished are not in
     * progress.
     */
    public val inProgress: Boolean
        get() = kind is Kind.Working || kind is Kind.Waiting || kind is Kind.Stopping

    public val turns: Boolean
        get() = kind is Kind.Working

    /**
     * Only a Finished kind whose outcome reports isFault gives true; every other kind gives false.
     */
    public val isFault: Boolean
        get() = (kind as? Kind.Finished)?.outcome?.isFault == true

    public companion object {
        /** “已交付”的显示时长。 */
        public const val DELIVERY_SHOWN_MS: Long = 3000
        /**
         * “停止中”的最长保留时长,超过后不再视为停止中。
         */
        public const val STOPPING_HELD_MS: Long = 12000

        /** state 是否代表已交付(Idle)。 */
        public fun delivered(state: SessionRunState): Boolean = state == SessionRunState.Idle

        /**
         * 按下停止后是否仍在保留期内。
         */
        public fun stillStopping(pressedAtMs: Long?, nowMs: Long): Boolean =
            pressedAtMs != null && nowMs - pressedAtMs < STOPPING_HELD_MS

        /**
         * 由会话状态、结果、是否已按停止与链路是否在线得出任务进度。
         */
        public fun of(
            session: AgentSession,
            outcome: DoneOutcome?,
            stopping: Boolean,
            online: Boolean,
        ): JobStatus {
            val place = JobPlace.of(session.computer)
            // Offline wins over every session state, and its place is null even though place was
            // already computed.
            if (!online) return JobStatus(Kind.Offline, null)
            if (!session.connected) {
                return JobStatus(Kind.NotAnswering(JobPlace.words(session.computer)), null)
            }
            return when {
                // Checked before stopping, so a Running session with pending items shows Waiting
                // even after stop was pressed.
                session.state == SessionRunState.Waiting ||
                    (session.state == SessionRunState.Running && session.pending.isNotEmpty()) ->
                    JobStatus(Kind.Waiting, place)
                // Stopping needs Running with no pending items; a stop flag with any other state
                // falls through to the later branches.
                stopping && session.state == SessionRunState.Running ->
                    JobStatus(Kind.Stopping, place)
                session.state == SessionRunState.Running -> JobStatus(Kind.Working, place)
                else -> {
                    // Failed 一律记为失败;否则无结果或结果未知时记为完成
                    val o = outcome ?: DoneOutcome.Done
                    // Failed overrides any given outcome; for example, Idle with a null or Unknown
                    // outcome becomes Finished(Done).
                    val final = if (session.state == SessionRunState.Failed) {
                        DoneOutcome.Failed
                    } else if (o == DoneOutcome.Unknown) DoneOutcome.Done else o
                    JobStatus(Kind.Finished(final), place)
                }
            }
        }
    }
}
