package glass.relay.bridge.life

/**
 * The first-party Home apps Life ships, each identified by [wire] (a
 * stable id a Life band may reference).
 */
enum class LauncherFirstParty(val wire: String) {
    /**
     * Each wire name is a stable id a Life band may reference, so renaming one breaks those
     * references.
     */
    Terminal("terminal"),
    Done("done"),
    Day("day"),
    Calendar("calendar"),
    Photos("photos"),
    Notes("notes"),
    Scratchpad("scratchpad"),
    Projects("projects"),
    Footage("footage"),
    Fitness("fitness"),
    Finance("finance"),
    Growth("growth"),
    Progress("progress"),
    People("people"),
    Automations("automations"),
    Connectors("connectors"),
}
