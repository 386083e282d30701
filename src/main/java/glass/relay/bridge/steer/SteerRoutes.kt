/*
 * Turns a steer request's `screen` name into a place the app can open: a shell tab, a stack of
 * routes pushed on a tab, a settings page path, or a viewer for a URL. `resolve` first cleans `of`
 * and `date`, then picks a branch by screen name. Most branches build their goal through the
 * private helpers, which all end in `shell`, so each shell place carries its goal together with a
 * screen name. Unknown screens, and screens whose required argument is missing or invalid, give
 * null.
 */
package glass.relay.bridge.steer

import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.shell.ShellGoal
import glass.relay.bridge.shell.ShellRoute
import glass.relay.bridge.shell.ShellTab

/**
 * Where each steerable `screen` lives in the shell. Pushed places carry the parent routes they sit
 * on, so the goal opens the whole stack and not just the top page.
 */
object SteerRoutes {

    /**
     * Returns null when the screen is unknown or when it needs an argument it lacks; for example
     * "projects.project" with of "42" gives Pushed(Life, [Projects, Project(42)]), while of "abc"
     * gives null.
     */
    fun resolve(route: SteerRoute): SteerPlace? {
        val screen = route.screen
        // A blank `of` counts as absent, so "  " takes the same path as null; a non-blank value is
        // kept untrimmed.
        val of = route.of?.ifBlank { null }
        // A date that does not match the pattern is dropped, so "tab.day" falls back to its plain
        // tab, "tile.calendar" gets an empty string, "day.record" gives null and
        // "goals.loop_review" falls back to `of`.
        val date = route.date?.takeIf(::isDate)

        // The dated "tab.day" branch reports its screen as "day.record", not the request's screen;
        // every other shell branch keeps the request's screen.
        return when (screen) {
            "tab.relay" -> resolveTab(route, ShellTab.Relay)
            "tab.day" -> date?.let {
                // A dated daily record is a tile pushed onto the Day root.
                shell(ShellGoal.Pushed(ShellTab.Day, listOf(ShellRoute.Record(it))), "day.record")
            } ?: resolveTab(route, ShellTab.Day)
            "tab.life" -> resolveTab(route, ShellTab.Life)
            "tab.work" -> resolveTab(route, ShellTab.Work)
            "tab.goals" -> resolveTab(route, ShellTab.Goals)

            "tile.people" -> resolvePushed(route, ShellTab.Life, ShellRoute.People)
            "tile.projects" -> resolvePushed(route, ShellTab.Life, ShellRoute.Projects)
            "tile.scratchpad" -> resolvePushed(route, ShellTab.Life, ShellRoute.MadeForYou)
            "tile.automations" -> resolvePushed(route, ShellTab.Life, ShellRoute.Automations)
            "tile.growth" -> resolvePushed(route, ShellTab.Life, ShellRoute.Growth)
            "tile.finance" -> resolvePushed(route, ShellTab.Life, ShellRoute.Finance)
            "tile.fitness" -> resolvePushed(route, ShellTab.Life, ShellRoute.Fitness)
            "tile.installed" -> of?.let { resolvePushed(route, ShellTab.Life, ShellRoute.App(it)) }

            "tile.calendar" -> resolvePushed(route, ShellTab.Day, ShellRoute.Calendar(date ?: ""))
            "tile.notes" -> resolvePushed(route, ShellTab.Day, ShellRoute.Notes(of ?: ""))
            "tile.photos" -> resolvePushed(route, ShellTab.Day, ShellRoute.Photos)
            "tile.footage" -> resolvePushed(route, ShellTab.Day, ShellRoute.Footage)

            "sheet.store" -> resolvePushed(route, ShellTab.Life, ShellRoute.Store)
            "sheet.settings" -> resolveSettings(route)

            "loop.floors" -> resolvePushed(
                route, ShellTab.Goals, ShellRoute.LoopDays, ShellRoute.Floors,
            )
            "loop.deletions" -> resolvePushed(
                route, ShellTab.Goals, ShellRoute.LoopDays, ShellRoute.Deletions,
            )
            "loop.coaching" -> resolvePushed(
                route, ShellTab.Goals, ShellRoute.LoopDays, ShellRoute.CoachingNotes,
            )
            "goals.loop" -> resolvePushed(route, ShellTab.Goals, ShellRoute.LoopDays)
            "goals.teardown_card" -> of?.let {
                // The teardown card sits above LoopDays, so going back from it lands on the loop
                // days page.
                resolvePushed(route, ShellTab.Goals, ShellRoute.LoopDays, ShellRoute.TeardownCard(it))
            }

            "day.record" -> date?.let { resolvePushed(route, ShellTab.Day, ShellRoute.Record(it)) }

            "work.earlier" -> resolvePushed(route, ShellTab.Work, ShellRoute.Earlier)
            "session" -> of?.let { resolvePushed(route, ShellTab.Work, ShellRoute.Job(it)) }

            "work.settings" -> resolveSettings(route, SettingsPage.YourAI, SettingsPage.Jobs)
            "work.done_card" -> of?.let { resolvePushed(route, ShellTab.Work, ShellRoute.Done(it)) }

            "people.settings" -> resolvePushed(route, ShellTab.Life, ShellRoute.People, ShellRoute.PeopleSettings)
            "people.relay_line" -> resolvePushed(route, ShellTab.Life, ShellRoute.People, ShellRoute.CompanyNumber)

            "people.person" -> of?.let {
                // The person page is pushed above the People list, not straight onto the Life
                // root.
                resolvePushed(route, ShellTab.Life, ShellRoute.People, ShellRoute.Person(it))
            }
            "people.call" -> of?.let {
                // A call opens above the People list, like a person page.
                resolvePushed(route, ShellTab.Life, ShellRoute.People, ShellRoute.Call(it))
            }
            "people.dm_thread" -> of?.let {
                // Person and Thread share the same `of` value, so going back from the thread lands
                // on that person's page.
                resolvePushed(
                    route, ShellTab.Life, ShellRoute.People, ShellRoute.Person(it), ShellRoute.Thread(it),
                )
            }

            "projects.project" -> of?.toLongOrNull()?.let {
                // The project id must parse as a Long; any other value makes the whole branch
                // null.
                resolvePushed(route, ShellTab.Life, ShellRoute.Projects, ShellRoute.Project(it))
            }

            "settings.mobile_number" -> resolveSettings(route, SettingsPage.Account, SettingsPage.PhoneNumber)
            "settings.account" -> resolveSettings(route, SettingsPage.Account)
            "settings.subscription" -> resolveSettings(
                route, SettingsPage.Account, SettingsPage.Subscription,
            )
            "settings.credits" -> resolveSettings(route, SettingsPage.Account, SettingsPage.Credits)
            "settings.phones" -> resolveSettings(route, SettingsPage.Phones)
            "settings.accounts" -> resolveSettings(route, SettingsPage.Accounts)
            "settings.personality" -> resolveSettings(
                route, SettingsPage.YourAI, SettingsPage.Personality,
            )
            "settings.box" -> resolveSettings(route, SettingsPage.YourAI)
            "settings.advanced" -> resolveSettings(route, SettingsPage.Advanced)
            "settings.glasses" -> resolveSettings(route, SettingsPage.Glasses)
            "settings.sound" -> resolveSettings(route, SettingsPage.Sound)
            "settings.translate" -> resolveSettings(route, SettingsPage.Translate)
            "settings.wake_word" -> resolveSettings(route, SettingsPage.Name)
            "settings.permissions" -> resolveSettings(route, SettingsPage.Permissions)

            "progress.score_history" -> of?.let {
                // Score history is pushed straight onto the Goals root, with no page beneath it.
                resolvePushed(route, ShellTab.Goals, ShellRoute.ScoreHistory(it))
            }
            "growth.goal" -> of?.let { resolvePushed(route, ShellTab.Goals, ShellRoute.Goal(it)) }
            "goals.loop_review" -> (date ?: of)?.let {
                // A valid date wins over `of`; with date "x" dropped and of "week-3", the result
                // is LoopReview("week-3").
                resolvePushed(route, ShellTab.Goals, ShellRoute.LoopReview(it))
            }

            "scratchpad.detail" -> of?.let {
                // The detail sits above the MadeForYou page, the same page that "tile.scratchpad"
                // opens alone.
                resolvePushed(route, ShellTab.Life, ShellRoute.MadeForYou, ShellRoute.Scratchpad(it))
            }

            "viewer" -> of?.let { url -> SteerPlace.Viewer(url, route.version?.ifBlank { null }) }

            else -> null
        }
    }

    /**
     * Opens only the tab's root, with no routes pushed on it.
     */
    private fun resolveTab(route: SteerRoute, tab: ShellTab): SteerPlace.Shell =
        shell(ShellGoal.Tab(tab), route.screen)

    /**
     * The routes are given bottom to top and kept in that order in the goal, so the first one sits
     * directly on the tab root.
     */
    private fun resolvePushed(
        route: SteerRoute,
        tab: ShellTab,
        vararg routes: ShellRoute,
    ): SteerPlace.Shell = shell(ShellGoal.Pushed(tab, routes.toList()), route.screen)

    /**
     * The pages form a path from a top-level settings page downward; with no pages, as for
     * "sheet.settings", the goal holds an empty list.
     */
    private fun resolveSettings(route: SteerRoute, vararg pages: SettingsPage): SteerPlace.Shell =
        shell(ShellGoal.Settings(pages.toList()), route.screen)

    /**
     * All three helpers end here, so every shell place they build pairs its goal with a screen
     * name.
     */
    private fun shell(goal: ShellGoal, screen: String): SteerPlace.Shell =
        SteerPlace.Shell(goal, screen)

    /**
     * Checks only the shape, not whether the day exists: "9999-99-99" passes.
     */
    fun isDate(value: String): Boolean = DATE_PATTERN.matches(value)

    /**
     * `matches` needs the whole string to fit, so extra text before or after the digits fails.
     */
    private val DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")
}
