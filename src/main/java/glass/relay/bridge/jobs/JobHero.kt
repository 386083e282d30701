package glass.relay.bridge.jobs

/** Which hero the job detail opens on: an in-progress job goes to the camera when framed (else a
 *  Now card); a finished job goes to its recording when filmed, else there is no hero. */
enum class JobHero {
    Frame,  // in-progress + framed
    Recording,  // not in progress + filmed
    Now,  // in-progress + not framed
    None;  // not in progress + not filmed
    companion object {
        /**
         * Progress decides first: framed only matters while in progress, filmed only once it is
         * not.
         */
        fun of(inProgress: Boolean, framed: Boolean, filmed: Boolean): JobHero =
            if (inProgress) {
                if (framed) JobHero.Frame else JobHero.Now
            } else if (filmed) {
                JobHero.Recording
            } else {
                JobHero.None
            }
    }
}
