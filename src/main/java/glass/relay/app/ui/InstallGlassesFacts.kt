package glass.relay.app.ui

import glass.relay.app.glasses.AIGlasses
import glass.relay.app.glasses.GlassesFacts

/** Reads the current glasses facts for the install flow ([glass.relay.app.glasses.GlassesFacts]). */
class InstallGlassesFacts(private val glasses: AIGlasses) {
    /**
     * Each call asks the glasses again; nothing is cached between calls.
     */
    operator fun invoke(): GlassesFacts = glasses.facts()
}
