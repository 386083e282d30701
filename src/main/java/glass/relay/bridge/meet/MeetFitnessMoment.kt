package glass.relay.bridge.meet

import glass.relay.bridge.attach.AttachmentRefusal

/**
 * What the Fitness chapter has seen so far: the aim the visitor tapped, the picture sent for the
 * meal question, when it was sent and which meal the card showed then, and the glasses shots
 * already answered.
 *
 * Resetting it is [reset], copying it is [copy], and two moments are compared by value.
 */
class MeetFitnessMoment {
    /** The aim the visitor tapped. `null` until a tap had something to do. */
    var tapped: MeetFitnessAim? = null
        /**
         * All five fields change only through the methods here, so each transition is one of those
         * below.
         */
        private set

    /** The picture put to the meal question: uploading, the file, or the reason it did not come. */
    var picture: MeetCalendarImport = MeetCalendarImport()
        private set

    /** When Send carried the picture off this device, stamped only in the Fitness chapter. */
    var sentAtMs: Long? = null
        private set

    /** The card's meal when the picture was sent — see [sentAtMs]. */
    var mealWhenSent: MeetFitnessMeal? = null
        private set

    /** Arrival stamps of glasses shots this moment has already answered. */
    var landed: Set<Long> = emptySet()
        private set

    /**
     * The action [aim] starts, from [MeetFitness.aimAction]. The aim is held only when there is
     * an action; a tap with nothing to do returns `null` and is never held.
     */
    fun tap(aim: MeetFitnessAim, current: MeetChapter?): MeetAction? =
        MeetFitness.aimAction(aim, current)?.also { tapped = aim }

    /**
     * Hand the offer to [picture], but only while the Fitness chapter is showing and the offer
     * carries media ([MeetFitness.media]).
     */
    fun picked(offer: MeetOffer, current: MeetChapter?): Boolean =
        current == MeetChapter.FITNESS && MeetFitness.media(offer) != null && picture.picked(offer.id)

    /** Bytes up so far. */
    fun progressed(delivered: Long, total: Long) = picture.progressed(delivered, total)

    /**
     * Upload accepted. [picture] takes it in any chapter; only in the Fitness chapter is the send
     * stamped with [nowMs] and the card's meal, and the event returned.
     */
    fun uploaded(
        reference: String?,
        media: String,
        card: MeetFitnessCard?,
        current: MeetChapter?,
        nowMs: Long,
    ): MeetEvent? = picture.uploaded(reference, media)?.takeIf { current == MeetChapter.FITNESS }?.also {
        // Stamped only once the picture accepts the upload in the Fitness chapter. [counting]
        // reads this stamp: sent at 1000, it holds up to nowMs 60999.
        sentAtMs = nowMs
        // A null card stores a null meal, and [counting] then holds only while the card is still
        // null or has no meal.
        mealWhenSent = card?.meal
    }

    /** The upload was refused. */
    fun refused(why: AttachmentRefusal) = picture.refused(why)

    /** The picker got no file; the tap is offered again. */
    fun cancelled() = picture.cancelled()

    /**
     * A photo the glasses took came home, stamped [atMs]. Answered only where
     * [MeetFitness.takesGlassesPhoto] holds, and each stamp only once; otherwise `null`.
     */
    fun glassesShot(atMs: Long, current: MeetChapter?): MeetEvent? =
        if (
            MeetFitness.takesGlassesPhoto(current) &&
            atMs !in landed
        ) {
            // The stamp is recorded before the event goes out, so a second arrival with the same
            // stamp gets null.
            landed = landed + atMs
            MeetEvent.PhotoLanded(atMs)
        } else {
            null
        }

    /**
     * True while a sent picture is less than [COUNTS_WITHIN_MS] old and the card still shows the
     * meal it showed when the picture was sent.
     */
    fun counting(card: MeetFitnessCard?, nowMs: Long): Boolean =
        sentAtMs?.let { nowMs - it < COUNTS_WITHIN_MS &&
            card?.meal == mealWhenSent } ?: false

    /** Back to a fresh moment. */
    fun reset() {
        // These must match the field initialisers. A new field belongs here and in copy, equals
        // and hashCode.
        tapped = null
        picture = MeetCalendarImport()
        sentAtMs = null
        mealWhenSent = null
        landed = emptySet()
    }

    /** A copy with its own [picture]. */
    fun copy(): MeetFitnessMoment = MeetFitnessMoment().also {
        it.tapped = tapped
        // The picture is copied so the copy and this moment change independently. [landed] is only
        // ever replaced, never changed in place, so the two can share it.
        it.picture = picture.copy()
        it.sentAtMs = sentAtMs
        it.mealWhenSent = mealWhenSent
        it.landed = landed
    }

    override fun equals(other: Any?): Boolean =
        other is MeetFitnessMoment &&
            other.tapped == tapped &&
            other.picture == picture &&
            other.sentAtMs == sentAtMs &&
            other.mealWhenSent == mealWhenSent &&
            other.landed == landed

    override fun hashCode(): Int = listOf(tapped, picture, sentAtMs, mealWhenSent, landed).hashCode()

    /**
     * mealWhenSent is not printed, so two moments that differ only there print alike but are not
     * equal.
     */
    override fun toString(): String =
        "MeetFitnessMoment(tapped=$tapped, $picture, sentAtMs=$sentAtMs, landed=$landed)"

    companion object {
        /** How long after sending [counting] may hold. */
        const val COUNTS_WITHIN_MS = 60000L
    }
}
