package glass.relay.bridge.meet

/**
 * The wire words the Fitness chapter needs.
 */
object MeetFitnessWire {
    /**
     * These strings go on the wire as they are, so changing one changes what the other side must
     * match.
     */
    const val AIM_ACTION = "aim"
    const val OFFERS = "offers"
    const val MACROS = "macros"
    const val GLASSES_MEDIA = "glasses"
    const val MEAL = "meal"
}
