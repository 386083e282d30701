package glass.relay.bridge.diagnostics

/**
 * What the previous run of the app stored about itself: its version, build, OS, the screen in
 * front when it ended and its build id. Each is null when that run stored none.
 */
data class PreviousRun(
    val version: String?,
    val build: String?,
    val os: String?,
    val lastScreen: String?,
    val buildId: String?,
)
