package glass.relay.bridge.conversation

/**
 * The App Store card's data: the app's [id], [name], [version], [publisher] and optional source
 * [from], plus the [hosts] it reaches and the [notices] shown for it.
 */
data class InstallApp(
    val id: String,
    val name: String,
    val version: String,
    val publisher: String,
    val from: String? = null,
    val hosts: List<String> = emptyList(),
    val notices: List<String> = emptyList(),
)
