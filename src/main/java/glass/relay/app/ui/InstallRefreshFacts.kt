package glass.relay.app.ui

import glass.relay.app.glasses.AIGlasses
import glass.relay.app.glasses.GlassesFacts

/** Reads the glasses facts again for the install flow. */
class InstallRefreshFacts(private val glasses: AIGlasses) {
    /**
     * Each call asks the glasses again, so it sees changes since the first read.
     */
    operator fun invoke(): GlassesFacts = glasses.facts()
}
