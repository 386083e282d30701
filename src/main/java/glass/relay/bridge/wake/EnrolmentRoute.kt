package glass.relay.bridge.wake

/**
 * Glasses first; the phone once the glasses have been given up on.
 */
class EnrolmentRoute {
    /** Set once takes from the glasses have been refused enough; from then on the phone is picked. */
    var glassesGaveUp: Boolean = false
        /**
         * Only refused sets it, and nothing in this class clears it.
         */
        private set

    private var glassesRefusals = 0

    fun pick(glassesConnected: Boolean): EnrolmentSource =
        EnrolmentSource.of(glassesConnected && !glassesGaveUp)

    /**
     * A take from [source] was refused. The glasses are given up on at once when nothing or too little was heard,
     * otherwise on the second refusal in a row.
     */
    fun refused(source: EnrolmentSource, why: EnrolmentRefusal) {
        // Phone refusals neither count nor give up the glasses.
        if (source != EnrolmentSource.Glasses) return
        // Reset only by heard from the glasses, so "in a row" means with no glasses take heard in
        // between.
        glassesRefusals++
        val unheard = why is EnrolmentRefusal.Audio &&
            (why.fault == EnrolmentFault.NothingHeard || why.fault == EnrolmentFault.TooQuiet)
        // For example, NotHeard then Clipped gives up on the second refusal. A first TooQuiet
        // gives up at once.
        if (unheard || glassesRefusals >= 2) glassesGaveUp = true
    }

    fun heard(source: EnrolmentSource) {
        // A take heard from the phone leaves the glasses count as it is.
        if (source == EnrolmentSource.Glasses) glassesRefusals = 0
    }
}
