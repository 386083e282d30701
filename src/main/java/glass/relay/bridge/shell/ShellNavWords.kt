/*
 * Turns the shell's navigation state into a flat list of strings and rebuilds it from such a list.
 * save walks every tab's pushed routes through word, and restore reads each string back through
 * route and pushes the result onto the named tab. A route survives the round trip only when its
 * prefix in word matches the one route checks for. restore rebuilds the stacks first and then
 * applies the selected tab and settings.
 */
package glass.relay.bridge.shell

/**
 * Where the shell was, written down and read back.
 *
 * The first word is the selected tab, then one "tab|route" word per pushed route, and
 * "settings" last when settings were open. On restore, words naming an unknown tab are
 * skipped, as are project routes whose id doesn't parse.
 */
object ShellNavWords {
    /**
     * Marker word for open settings, checked in restore before any tab parsing.
     */
    private const val SETTINGS = "settings"

    /**
     * Tabs are visited in ShellTab.entries order, and each tab's path in its own order, so with
     * Work selected, Day holding [Photos, Goal("g1")] and settings open, the result is ["Work",
     * "Day|photos", "Day|goal:g1", "settings"].
     */
    fun save(nav: ShellNav): List<String> =
        listOf(nav.selected.name) +
            ShellTab.entries.flatMap { tab ->
                nav.path(tab).map { "${tab.name}|${word(it)}" }
            } +
            listOfNotNull(SETTINGS.takeIf { nav.settingsShown })

    fun restore(saved: List<String>): ShellNav {
        // An empty list or an unrecognized first word falls back to Relay.
        val selected = ShellTab.entries.find { it.name == saved.firstOrNull() } ?: ShellTab.Relay
        var nav = ShellNav(selected)
        var settingsShown = false
        // Each word pushes onto its own tab in saved order, so each tab's stack is rebuilt in the
        // order save wrote it.
        saved.drop(1).forEach { word ->
            if (word == SETTINGS) {
                // A "settings" word anywhere after the first word sets the flag, and repeats have
                // no further effect.
                settingsShown = true
                return@forEach
            }
            val tab = ShellTab.entries.find { it.name == word.substringBefore('|') } ?: return@forEach
            val route = route(word.substringAfter('|')) ?: return@forEach
            nav = nav.push(route, tab)
        }
        // After all pushes, the tab from the first word is reinstated as the selected one.
        nav = nav.copy(selected)
        // Settings are opened last, so they sit above the restored stacks.
        return if (settingsShown) nav.openSettings() else nav
    }

    /**
     * Routes without data map to fixed words, and routes with data map to "prefix:value". The
     * prefixes here must stay in step with route, or the words will not restore.
     */
    private fun word(route: ShellRoute): String =
        when (route) {
            is ShellRoute.Job -> "job:${route.rowID}"
            is ShellRoute.Done -> "done:${route.id}"
            is ShellRoute.Record -> "record:${route.date}"
            is ShellRoute.RecordAt -> "recordat:${route.date},${route.at},${route.moment.orEmpty()}"
            is ShellRoute.Calendar -> "calendar:${route.date}"
            ShellRoute.Earlier -> "earlier"
            ShellRoute.Photos -> "photos"
            ShellRoute.Footage -> "footage"
            is ShellRoute.Notes -> "notes:${route.open}"
            is ShellRoute.ScoreHistory -> "score:${route.name}"
            ShellRoute.LoopDays -> "days"
            is ShellRoute.LoopReview -> "review:${route.week}"
            is ShellRoute.TeardownCard -> "card:${route.id}"
            ShellRoute.Floors -> "floors"
            ShellRoute.CoachingNotes -> "coaching"
            ShellRoute.Deletions -> "deletions"
            is ShellRoute.Goal -> "goal:${route.id}"
            ShellRoute.MadeForYou -> "madeforyou"
            is ShellRoute.Scratchpad -> "pad:${route.id}"
            ShellRoute.Store -> "store"
            ShellRoute.Projects -> "projects"
            is ShellRoute.Project -> "project:${route.id}"
            ShellRoute.Automations -> "automations"
            ShellRoute.People -> "people"
            is ShellRoute.Person -> "person:${route.id}"
            is ShellRoute.Call -> "call:${route.id}"
            ShellRoute.CompanyNumber -> "companynumber"
            is ShellRoute.Thread -> "thread:${route.id}"
            ShellRoute.PeopleSettings -> "peoplesettings"
            ShellRoute.Fitness -> "fitness"
            ShellRoute.Finance -> "finance"
            ShellRoute.Growth -> "growth"
            is ShellRoute.App -> "app:${route.id}"
        }

    /**
     * Only a project word with a bad id yields null. Any word that no branch matches becomes a
     * Job, with a leading "job:" removed if one is present.
     */
    private fun route(word: String): ShellRoute? =
        when {
            word == "earlier" -> ShellRoute.Earlier
            word == "photos" -> ShellRoute.Photos
            word == "footage" -> ShellRoute.Footage
            word.startsWith("done:") -> ShellRoute.Done(word.removePrefix("done:"))
            word.startsWith("notes:") -> ShellRoute.Notes(word.removePrefix("notes:"))
            word.startsWith("score:") -> ShellRoute.ScoreHistory(word.removePrefix("score:"))
            word == "days" -> ShellRoute.LoopDays
            word.startsWith("review:") -> ShellRoute.LoopReview(word.removePrefix("review:"))
            word.startsWith("card:") -> ShellRoute.TeardownCard(word.removePrefix("card:"))
            word == "floors" -> ShellRoute.Floors
            word == "coaching" -> ShellRoute.CoachingNotes
            word == "deletions" -> ShellRoute.Deletions
            word.startsWith("goal:") -> ShellRoute.Goal(word.removePrefix("goal:"))
            word == "madeforyou" -> ShellRoute.MadeForYou
            word.startsWith("pad:") -> ShellRoute.Scratchpad(word.removePrefix("pad:"))
            word == "store" -> ShellRoute.Store
            word == "projects" -> ShellRoute.Projects
            // "project:12" gives Project(12), while "project:x" gives null, and restore then skips
            // it.
            word.startsWith("project:") -> word.removePrefix("project:").toLongOrNull()
                ?.let { ShellRoute.Project(it) }
            word == "automations" -> ShellRoute.Automations
            word == "people" -> ShellRoute.People
            word.startsWith("person:") -> ShellRoute.Person(word.removePrefix("person:"))
            word.startsWith("call:") -> ShellRoute.Call(word.removePrefix("call:"))
            word == "companynumber" -> ShellRoute.CompanyNumber
            word.startsWith("thread:") -> ShellRoute.Thread(word.removePrefix("thread:"))
            word == "peoplesettings" -> ShellRoute.PeopleSettings
            word == "fitness" -> ShellRoute.Fitness
            word == "finance" -> ShellRoute.Finance
            word == "growth" -> ShellRoute.Growth
            word.startsWith("app:") -> ShellRoute.App(word.removePrefix("app:"))
            // The limit of 3 keeps commas inside the moment, so "recordat:d,90,a,b" gives
            // RecordAt("d", 90, "a,b"). A missing or non-numeric time becomes 0, and an empty
            // moment becomes null, which undoes the orEmpty used in word.
            word.startsWith("recordat:") ->
                word.removePrefix("recordat:").split(",", limit = 3).let { parts ->
                    ShellRoute.RecordAt(
                        parts[0],
                        parts.getOrNull(1)?.toLongOrNull() ?: 0L,
                        parts.getOrNull(2)?.ifEmpty { null },
                    )
                }
            word.startsWith("record:") -> ShellRoute.Record(word.removePrefix("record:"))
            word.startsWith("calendar:") -> ShellRoute.Calendar(word.removePrefix("calendar:"))
            else -> ShellRoute.Job(word.removePrefix("job:"))
        }

}
