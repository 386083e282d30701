package glass.relay.bridge.computers

import org.json.JSONObject

/**
 * Learning's macOS permissions as the Mac reports them. Either flag stays
 * null when the Mac has not reported it.
 */
data class ComputerLearningPermissions(
    val screenRecording: Boolean?,
    val accessibility: Boolean?,
    val automation: Map<String, String> = emptyMap(),
) {
    /**
     * The permissions still to be granted: screen recording first, then each
     * denied automation target in alphabetical order. Safari targets are
     * left out.
     */
    val missing: List<ComputerLearningMissing>
        get() {
            val names = mutableListOf<ComputerLearningMissing>()
            // Only an explicit false counts as missing; a null flag (not reported) adds nothing.
            // Accessibility is never listed here.
            if (screenRecording == false) names += ComputerLearningMissing.ScreenRecording
            // decode lowercases grants, so "Denied" from the Mac matches; bundle ids are
            // lowercased only for the Safari test, so any casing is dropped. Sorting keeps the
            // order stable.
            names += automation
                .filterValues { it == "denied" }
                .filterKeys { !it.lowercase().startsWith("com.apple.safari") }
                .keys.sorted()
                .map { ComputerLearningMissing.Automation(it) }
            return names
        }

    companion object {
        fun decode(v: Any?): ComputerLearningPermissions? {
            val json = v as? JSONObject ?: return null
            val grants = LinkedHashMap<String, String>()
            (json.opt("automation") as? JSONObject)?.let { a ->
                for (bundle in a.keys()) {
                    // A grant that is not a string is skipped; the rest still decode.
                    val grant = a.opt(bundle) as? String ?: continue
                    // Grants are kept lowercase so they compare plainly
                    grants[bundle] = grant.lowercase()
                }
            }
            return ComputerLearningPermissions(
                screenRecording = json.opt("screen_recording") as? Boolean,
                accessibility = json.opt("accessibility") as? Boolean,
                automation = grants,
            )
        }
    }
}
