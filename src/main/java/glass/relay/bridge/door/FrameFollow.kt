package glass.relay.bridge.door

/**
 * Decides which frame a screen should show and only asks for a fetch when
 * that frame changes.
 *
 * A conversation follows the newest live frame; a job follows its own live
 * frame; a stage follows the frame for its job on its computer.
 */
class FrameFollow(
    val whose: Whose,
    /** Fetch even when the frame has not changed since it was last shown. */
    val keepsAsking: Boolean = false,
) {
    /** Whose frame this screen is showing. */
    sealed class Whose {
        /** The newest live frame. */
        data object Conversation : Whose()
        /** The live frame of one job. */
        data class Job(val id: String) : Whose()
        /** The frame for one job on one computer. */
        data class Stage(val job: String?, val computer: String?) : Whose()
    }

    /** Follows the given job, or the conversation when there is none. */
    constructor(job: String?) : this(job?.let { Whose.Job(it) } ?: Whose.Conversation)

    /** The job id this follow is tied to, if it follows a job. */
    val job: String?
        get() = (whose as? Whose.Job)?.id

    /** What to do after this listing. */
    sealed class Next {
        /** There is no frame to show: take the picture down. */
        object Hide : Next()
        /** A different frame has arrived: fetch this one, then [fetched]. */
        data class Fetch(val strip: BoxWatch.Strip) : Next()
        /** The frame already shown is still the current one. */
        object Keep : Next()
    }

    /**
     * A frame is known by its id and the moment it was taken, so the same id taken again counts as
     * a new frame.
     */
    private data class Shown(val strip: String, val taken: Int)

    private var shown: Shown? = null

    /** The frame to ask for now, or the reason to take the screen down. */
    fun read(list: BoxWatch.Listing?, nowMs: Long): Next {
        // A missing listing and a listing with no matching frame both hide the screen.
        val strip = list?.let { pick(it, nowMs) }
        if (strip == null) {
            // Forgetting the shown frame means that, if it comes back, it is fetched again.
            shown = null
            return Next.Hide
        }
        // The same frame at the same moment is already shown: nothing to fetch.
        if (shown == Shown(strip.id, strip.taken) && !keepsAsking) return Next.Keep
        // Shown is not set here, so reads before fetched keep returning Fetch for this strip.
        return Next.Fetch(strip)
    }

    private fun pick(list: BoxWatch.Listing, nowMs: Long): BoxWatch.Strip? = when (val w = whose) {
        is Whose.Job -> BoxWatch.live(list, w.id)
        Whose.Conversation -> BoxWatch.live(list, nowMs)
        is Whose.Stage -> BoxWatch.stage(list, w.job, w.computer)
    }

    /** The frame was fetched. It counts as shown only if it arrived. */
    fun fetched(strip: BoxWatch.Strip, ok: Boolean) {
        // A failed fetch leaves nothing shown, so the next read asks again.
        shown = if (ok) Shown(strip.id, strip.taken) else null
    }

    /** Forgets the shown frame, so the next read fetches again. */
    fun clear() { shown = null }
}
