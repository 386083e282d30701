package glass.relay.app.ui

import glass.relay.app.glasses.AIGlasses
import glass.relay.app.glasses.GlassesFacts

/** Live device facts the Glasses section shows as rows ([glass.relay.app.glasses.GlassesFacts]). */
class AdvancedGlassesFacts(private val glasses: AIGlasses) {
    /**
     * Each call asks the glasses again; nothing is cached between calls.
     */
    operator fun invoke(): GlassesFacts = glasses.facts()
}
