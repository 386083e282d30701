package glass.relay.bridge.steer

/**
 * What is known about a screen of the application.
 *
 * @param screen the screen identifier
 * @param title the screen title
 * @param parent the parent place, if any
 * @param opener the place that opened this one, if any
 */
data class AppPlace(
    val screen: String,
    val kind: PlaceKind,
    val go: Boolean,
    val title: String,
    val parent: String?,
    val opener: String?,
    val blind: Boolean = false,
)
