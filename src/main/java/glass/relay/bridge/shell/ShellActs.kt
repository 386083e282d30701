package glass.relay.bridge.shell

import glass.relay.bridge.work.WorkJournal

/**
 * Names for the shell's tabs, routes, sheets and settings pages, and the
 * acts derived from a change of the screen in front.
 */
object ShellActs {

    /** The act name of the Settings sheet. */
    const val SETTINGS = "sheet.settings"

    /**
     * Exhaustive over ShellTab, so a new tab will not compile until it is given a name here.
     */
    fun tabName(tab: ShellTab): String = when (tab) {
        ShellTab.Relay -> "tab.relay"
        ShellTab.Work -> "tab.work"
        ShellTab.Day -> "tab.day"
        ShellTab.Goals -> "tab.goals"
        ShellTab.Life -> "tab.life"
    }

    /**
     * Routes with arguments map to one name whatever the arguments, so two Person routes, or
     * Record and RecordAt, report the same screen.
     */
    fun routeName(route: ShellRoute): String = when (route) {
        ShellRoute.Fitness -> "tile.fitness"
        ShellRoute.Growth -> "tile.growth"
        is ShellRoute.ScoreHistory -> "progress.score_history"
        is ShellRoute.Goal -> "growth.goal"
        ShellRoute.LoopDays -> "goals.loop"
        is ShellRoute.LoopReview -> "goals.loop_review"
        is ShellRoute.TeardownCard -> "goals.teardown_card"
        ShellRoute.Floors -> "loop.floors"
        ShellRoute.CoachingNotes -> "loop.coaching"
        ShellRoute.Deletions -> "loop.deletions"
        // Taken from WorkJournal so both places report the same string for this screen.
        ShellRoute.Earlier -> WorkJournal.Screen.Earlier.wire
        is ShellRoute.Job -> "session"
        is ShellRoute.Done -> "work.done_card"
        is ShellRoute.Record, is ShellRoute.RecordAt -> "day.record"
        is ShellRoute.Calendar -> "tile.calendar"
        is ShellRoute.Notes -> "tile.notes"
        ShellRoute.Finance -> "tile.finance"
        ShellRoute.Photos -> "tile.photos"
        ShellRoute.Footage -> "tile.footage"
        // Changing any string here changes the name reported in Appear and Leave acts.
        ShellRoute.MadeForYou -> "tile.scratchpad"
        is ShellRoute.Scratchpad -> "scratchpad.detail"
        ShellRoute.Store -> "sheet.store"
        ShellRoute.People -> "tile.people"
        is ShellRoute.Person -> "people.person"
        is ShellRoute.Call -> "people.call"
        ShellRoute.CompanyNumber -> "people.relay_line"
        is ShellRoute.Thread -> "people.dm_thread"
        ShellRoute.PeopleSettings -> "people.settings"
        ShellRoute.Projects -> "tile.projects"
        is ShellRoute.App -> "tile.installed"
        is ShellRoute.Project -> "projects.project"
        ShellRoute.Automations -> "tile.automations"
    }

    fun sheetName(sheet: ShellSheet): String = when (sheet) {
        ShellSheet.Number -> "sheet.number"
        ShellSheet.Secret -> "sheet.secret"
        ShellSheet.Approvals -> "sheet.approvals"
        ShellSheet.Drawn -> "sheet.drawn"
        ShellSheet.Voice -> "cover.voice"
    }

    fun settingsName(page: SettingsPage): String = when (page) {
        SettingsPage.Consent -> "sheet.settings.record_consent"
        SettingsPage.Glasses -> "settings.glasses"
        SettingsPage.Personality -> "settings.personality"
        SettingsPage.Name -> "settings.wake_word"
        SettingsPage.Account -> "settings.account"
        SettingsPage.SignIn -> "settings.sign_in"
        SettingsPage.Permissions -> "settings.permissions"
        SettingsPage.Advanced -> "settings.advanced"
        SettingsPage.Sound -> "settings.sound"
        SettingsPage.Translate -> "settings.translate"
        SettingsPage.YourAI -> "settings.box"
        SettingsPage.Phones -> "settings.phones"
        SettingsPage.Accounts -> "settings.accounts"
        SettingsPage.Computer -> "connectors.computer"
        SettingsPage.AddComputer -> "connectors.add_computer"
        SettingsPage.PhoneNumber -> "settings.mobile_number"
        SettingsPage.NeverLookAt -> "learn.never_look_at"
        SettingsPage.Jobs -> "work.settings"
        SettingsPage.Subscription -> "settings.subscription"
        SettingsPage.Credits -> "settings.credits"
        SettingsPage.ConnectorAccount -> "connectors.account"
        SettingsPage.ConnectorApp -> "connectors.app"
        SettingsPage.ConnectorSite -> "connectors.site"
    }

    /**
     * The name of the screen in front: the top pushed route, or the selected
     * tab when nothing is pushed.
     */
    fun front(nav: ShellNav): String = nav.top?.let {
        // Falls back to the selected tab only when top is null.
        routeName(it)
    } ?: tabName(nav.selected)

    /**
     * The acts of moving from `old` to `new`: nothing when the front screen
     * stays the same, else leaving the old one (if any) and the new one appearing.
     */
    fun acts(old: ShellNav?, new: ShellNav): List<Act> {
        // Screens are compared by name, not by route, so moving between two routes with the same
        // name yields no acts.
        val now = front(new)
        val before = old?.let {
            front(it)
        }
        return if (before == now) {
            emptyList()
        } else {
            // Leave always comes before Appear. On the first call old is null, so only Appear is
            // returned.
            listOfNotNull(before?.let(Act::Leave), now.let(Act::Appear))
        }
    }

    sealed class Act {
        /** A screen came to the front. */
        data class Appear(val screen: String) : Act()

        /** A screen left the front. */
        data class Leave(val screen: String) : Act()
    }
}
