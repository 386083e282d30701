package glass.relay.bridge.link

/** The surface used to reach the one shared [AppLink]. */
interface AppLinkHost {
    /**
     * Holds are per AppLink, so a hold here keeps only this link open.
     */
    val appLink: AppLink
}
