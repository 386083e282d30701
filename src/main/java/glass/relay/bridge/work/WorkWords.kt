package glass.relay.bridge.work

import glass.relay.bridge.jobs.DoneOutcome

/**
 * The words the work page shows for a job, worked out from the job's fields.
 */
object WorkWords {

    /** Error codes and fixed protocol replies that are never shown as the box's own words. */
    private val codes = setOf("not_found", "bad_act", "unavailable", "unreached", "failed", "the box refused that frame")

    /** Jobs by rank, unranked last; id breaks ties. */
    val ranked: Comparator<WorkJob> =
        compareBy<WorkJob> { it.rank ?: Int.MAX_VALUE }.thenBy { it.id }

    /** The job's name, trimmed, or null when it has none. */
    fun name(job: WorkJob?): String? = words(job?.name)

    /** The text trimmed, or null when nothing is left. */
    fun words(value: String?): String? = value?.trim()?.takeIf(String::isNotEmpty)

    /**
     * The status line for [job]: an unreachable machine first, then a queued job's
     * predecessor, then the job's own line, then what it is waiting on.
     */
    fun line(job: WorkJob): WorkText? =
        if (job.unreachable == true) WorkText.NotAnswering(words(job.machine))
        else if (job.state == "queued") words(job.after?.name)?.let { WorkText.StartsAfter(it) } ?: WorkText.WaitingItsTurn
        else {
            // The job's own line wins. The waiting-on name is used only in waiting_other, and any
            // other state with no line gives null.
            words(job.line)?.let { WorkText.Said(it) }
                ?: if (job.state == "waiting_other") words(job.waitingOn)?.let { WorkText.WaitingOn(it) } else null
        }

    /**
     * Null means the job passed. A missing report, a null state or any state other than failed
     * reads as not tested.
     */
    fun tested(tested: WorkTested?): WorkTestWords? {
        val state = tested?.state
        if (state == "tested") return null
        return if (state == "failed") WorkTestWords.Failed else WorkTestWords.NotTested
    }

    /** The newest auto-sent proposal for this job that has not gone out yet, when one exists. */
    fun sentForYou(job: String, work: WorkBoardState, nowMs: Long): WorkProposal? =
        work.proposals.values
            .filter { it.job == job && it.state == "auto_sent" && (it.sendsAt ?: 0L) > nowMs }
            .maxByOrNull { it.createdAt ?: 0L }

    /**
     * Any state not listed, including null, maps to Unknown.
     */
    fun outcome(state: String?): DoneOutcome = when (state) {
        "done" -> DoneOutcome.Done
        "failed" -> DoneOutcome.Failed
        "stopped" -> DoneOutcome.Stopped
        else -> DoneOutcome.Unknown
    }

    /** The session id to open for [job], or null when it has no screen of its own. */
    fun opensSession(job: WorkJob): String? =
        if (hasScreen(job.id)) job.id else null

    /** Relay jobs and manager jobs have no screen. */
    fun hasScreen(id: String): Boolean =
        !id.startsWith("relay:") && !isManagerJob(id)

    /** Ids of the form `job-` followed by one or more digits. */
    fun isManagerJob(id: String): Boolean =
        id.startsWith("job-") && id.substring(4).let { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }

    /**
     * A refused link carries only a message, so it serves as both the words and the code. Every
     * other failure reads as could not send.
     */
    fun refusal(failure: WorkLinkFailure): WorkRefusal = when (failure) {
        is WorkLinkFailure.Refused -> sentence(said = failure.message, code = failure.message)
        else -> WorkRefusal.CouldNotSend
    }

    /**
     * The error text is what may be shown; the code only decides whether this is a conflict.
     */
    fun refusal(result: WorkResult): WorkRefusal = sentence(said = result.error, code = result.code)

    /**
     * A conflict has its own refusal; otherwise the box's words are shown unless
     * they are only a protocol code.
     */
    private fun sentence(said: String?, code: String?): WorkRefusal =
        if (code == "conflict") WorkRefusal.Conflict
        else words(said)?.takeUnless(::spokenByProtocol)?.let { WorkRefusal.Said(it) } ?: WorkRefusal.CouldNotSend

    /**
     * The word conflict is caught here too, so it is never shown as the box's words, even when the
     * code differs.
     */
    private fun spokenByProtocol(text: String): Boolean =
        text in codes || text == "conflict"
}
