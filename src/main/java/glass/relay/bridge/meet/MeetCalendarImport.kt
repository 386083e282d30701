package glass.relay.bridge.meet

import glass.relay.bridge.attach.AttachmentRefusal

// The import's lifecycle once an offer is picked. A failure can be retried unless its refusal
// says otherwise.
class MeetCalendarImport {
    var phase: Phase = Phase.Idle
        private set

    // Upload fraction in 0..1; null until the first progress report.
    var progress: Double? = null
        private set
    var refusal: AttachmentRefusal? = null
        private set

    sealed class Phase {
        data object Idle : Phase()
        data class Sending(val offer: String) : Phase()
        data class Failed(val offer: String) : Phase()
    }

    // A refusal that is not retryable would refuse again, so no retry is offered for it.
    val canRetry: Boolean get() = phase is Phase.Failed && refusal?.isRetryable != false

    fun picked(offer: String): Boolean {
        // A pick during a send is refused; from Idle or Failed it starts a fresh send.
        if (phase is Phase.Sending) return false
        phase = Phase.Sending(offer)
        progress = null
        refusal = null
        return true
    }

    // Progress only moves forward, and only while sending.
    fun progressed(delivered: Long, total: Long) {
        // A non-positive total is ignored, which avoids dividing by zero.
        if (phase !is Phase.Sending || total <= 0L) return
        // Clamped to 0..1 and never lowered: 50 of 200 gives 0.25, and a later 40 of 200 leaves it
        // at 0.25.
        progress = maxOf(progress ?: 0.0, minOf(1.0, maxOf(0.0, delivered.toDouble() / total)))
    }

    // A blank reference counts as a failed send.
    fun uploaded(reference: String?, media: String): MeetEvent? {
        // Outside a send the result is ignored and the state is left as it is.
        val offer = (phase as? Phase.Sending)?.offer ?: return null
        val attached = reference?.trim()?.takeIf(String::isNotEmpty)
        if (attached == null) {
            phase = Phase.Failed(offer)
            progress = null
            refusal = AttachmentRefusal.SendFailed
            return null
        }
        phase = Phase.Idle
        progress = null
        refusal = null
        return MeetEvent.Imported(attached, media)
    }

    fun refused(why: AttachmentRefusal) {
        val offer = (phase as? Phase.Sending)?.offer ?: return
        phase = Phase.Failed(offer)
        progress = null
        refusal = why
    }

    fun retry(): Boolean {
        val offer = (phase as? Phase.Failed)?.offer ?: return false
        // A failure whose refusal is not retryable stays Failed.
        if (!canRetry) return false
        phase = Phase.Sending(offer)
        progress = null
        refusal = null
        return true
    }

    // A non-retryable refusal names its reason; any other failure reads as a generic import failure.
    fun failureLine(words: MeetCalendarWords): String? {
        if (phase !is Phase.Failed) return null
        val refusal = refusal
        if (refusal != null && !refusal.isRetryable) return words.refusal(refusal)
        return words.importFailed
    }

    // An abandoned upload returns to idle rather than failing; a settled state is kept.
    fun cancelled() {
        // The refusal is kept, so a Failed state still reads its failure line.
        if (phase is Phase.Sending) phase = Phase.Idle
        progress = null
    }

    fun reset() {
        phase = Phase.Idle
        progress = null
        refusal = null
    }

    /**
     * Phase variants are data classes, so this also compares the offer id.
     */
    fun isSending(offer: String): Boolean = phase == Phase.Sending(offer)
    fun failed(offer: String): Boolean = phase == Phase.Failed(offer)

    fun copy(): MeetCalendarImport {
        val next = MeetCalendarImport()
        next.phase = phase
        next.progress = progress
        next.refusal = refusal
        return next
    }

    override fun equals(other: Any?): Boolean =
        other is MeetCalendarImport && other.phase == phase && other.progress == progress &&
            other.refusal == refusal

    override fun hashCode(): Int = listOf(phase, progress, refusal).hashCode()

    override fun toString(): String = "MeetCalendarImport($phase, progress=$progress, refusal=$refusal)"
}
