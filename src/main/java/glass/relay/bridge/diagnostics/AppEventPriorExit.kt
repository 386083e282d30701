/*
 * Ways a previous run ended, each paired with its wire string.
 */
package glass.relay.bridge.diagnostics

enum class AppEventPriorExit(val wire: String) {
    Clean("clean"),
    Crash("crash"),
    Memory("memory"),
    Watchdog("watchdog"),
    Killed("killed"),
    Unknown("unknown"),
}
