package glass.relay.bridge.computers

/** A permission that learning needs and does not yet have. */
sealed class ComputerLearningMissing {
    /** The Screen Recording permission. */
    data object ScreenRecording : ComputerLearningMissing()

    /** Automation permission for the application with the given bundle identifier. */
    data class Automation(val bundle: String) : ComputerLearningMissing() {
        /** A known application name where there is one, otherwise the bundle identifier. */
        val name: String get() = LearningNames.app(bundle) ?: bundle
    }

    val id: String
        get() = when (this) {
            ScreenRecording -> "screen_recording"
            is Automation -> "automation:${bundle.lowercase()}"
        }
}
