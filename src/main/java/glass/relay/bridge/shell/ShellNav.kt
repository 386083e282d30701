package glass.relay.bridge.shell

import glass.relay.bridge.life.LauncherApp

/**
 * Navigation state: the selected tab, each tab's pushed stack, and the settings
 * sheet's page stack.
 */
data class ShellNav(
  val selected: ShellTab = ShellTab.Relay,
  // Only non-empty stacks are present. `selected`'s stack is what the bar shows now.
  val paths: Map<ShellTab, List<ShellRoute>> = emptyMap(),
  // Page stack of the settings sheet. Null = the sheet is down.
  val settings: List<SettingsPage>? = null,
) {
  val settingsShown: Boolean get() = settings != null
  /** The top settings page. */
  val settingsTop: SettingsPage? get() = settings?.lastOrNull()

  fun path(tab: ShellTab): List<ShellRoute> = paths[tab].orEmpty()

  /**
   * With no page given, listOfNotNull yields an empty stack. The sheet is then up with no page,
   * and frontScreen reports "sheet.settings".
   */
  fun openSettings(at: SettingsPage? = null): ShellNav = copy(settings = listOfNotNull(at))
  fun closeSettings(): ShellNav = copy(settings = null)

  /** Pushes onto the settings stack; a no-op when the sheet is down. */
  fun pushSettings(page: SettingsPage): ShellNav = settings?.let { copy(settings = it + page) } ?: this

  /** Pops one settings page; an empty stack closes the sheet. */
  fun popSettings(): ShellNav = when (val s = settings) {
    null -> this
    else -> if (s.isEmpty()) closeSettings() else copy(settings = s.dropLast(1))
  }

  /** Replaces the settings stack, but only while the sheet is shown. */
  fun settingsPath(path: List<SettingsPage>): ShellNav =
    if (settings == null) this else copy(settings = path)

  /**
   * Every goal except Settings drops the sheet. Settings replaces the settings stack and leaves
   * the tab and its stack alone.
   */
  fun go(goal: ShellGoal): ShellNav = when (goal) {
    is ShellGoal.Tab -> copy(selected = goal.tab, paths = paths - goal.tab, settings = null)
    is ShellGoal.Pushed -> {
      // Whole stacks are compared by value, so an empty goal path matches a tab already at its
      // root.
      val notMoved = path(goal.tab) == goal.path
      when {
        // The same stack is already there: only switch the tab.
        notMoved -> copy(selected = goal.tab, settings = null)
        else -> copy(
          selected = goal.tab,
          paths = if (goal.path.isEmpty()) paths - goal.tab else paths + (goal.tab to goal.path),
          settings = null,
        )
      }
    }
    is ShellGoal.Settings -> copy(settings = goal.path)
  }

  val top: ShellRoute? get() = path(selected).lastOrNull()
  fun isShowingRoot(tab: ShellTab): Boolean = selected == tab && path(tab).isEmpty()
  val canGoBack: Boolean get() = path(selected).isNotEmpty()
  /** Photos is a viewer, not a place — it takes the whole screen. */
  val showsTabBar: Boolean get() = top != ShellRoute.Photos

  /**
   * Reselecting the current tab pops it to ITS ROOT.
   */
  fun select(tab: ShellTab): ShellNav = when (tab) {
    selected -> copy(paths = paths - tab)
    else -> copy(selected = tab)
  }

  /** Selects Work and pops it to its root. */
  fun openRunning(): ShellNav = copy(selected = ShellTab.Work, paths = paths - ShellTab.Work)

  /** Push onto [on]'s own stack and show it. Self-pushes are dropped. */
  fun push(route: ShellRoute, on: ShellTab = selected): ShellNav {
    val current = path(on)
    // A route already on top is not pushed again, but the tab is still selected.
    if (current.lastOrNull() == route) return copy(selected = on)
    // `+` binds tighter than infix `to`, so this maps the tab to the extended stack.
    return copy(selected = on, paths = paths + (on to current + route))
  }

  /** Back pops the SELECTED tab's stack. The root is a no-op. */
  fun back(): ShellNav {
    val current = path(selected)
    if (current.isEmpty()) return this
    val popped = current.dropLast(1)
    // Removing the key rather than storing an empty list keeps the rule that only non-empty stacks
    // are present.
    return copy(paths = if (popped.isEmpty()) paths - selected else paths + (selected to popped))
  }

  /**
   * Open a launcher app by its place.
   */
  fun open(app: LauncherApp, date: String = ""): Pair<ShellNav, ShellOpening> =
    when (val place = app.place) {
      is ShellPlace.Root -> copy(selected = place.tab, paths = paths - place.tab) to ShellOpening.Shown
      ShellPlace.Settings -> this to ShellOpening.Settings
      is ShellPlace.Pushed -> {
        val route = app.shellRoute(date)
        // This reads the target tab's top, not the selected tab's.
        val top = path(place.tab).lastOrNull()
        // The last branch replaces the tab's whole stack with the single route rather than pushing
        // onto it.
        when {
          // Already under it: open THAT, rather than stacking a second copy. Judged by
          // screen rather than by value: re-opening Calendar for tomorrow must not stack
          // a second calendar just because the date moved on.
          route != null && top != null && top.sameScreen(route) ->
            copy(selected = place.tab) to ShellOpening.Shown
          // No route at all: switch the tab and present nothing.
          route == null -> copy(selected = place.tab) to ShellOpening.Shown
          else -> copy(selected = place.tab, paths = paths + (place.tab to listOf(route))) to
            ShellOpening.Shown
        }
      }
    }

  /**
   * Name of the screen the user is facing; while the settings sheet is up, the name
   * of its top page.
   */
  val frontScreen: String
    get() {
      // A shown sheet with an empty stack has no top page, so the generic sheet name is used
      // instead.
      val pages = settings ?: return ShellActs.front(this)
      return pages.lastOrNull()?.let { ShellActs.settingsName(it) } ?: "sheet.settings"
    }

  private fun ShellRoute.sameScreen(other: ShellRoute): Boolean = when {
    this is ShellRoute.Calendar && other is ShellRoute.Calendar -> true
    // Whichever folder, idea, or draft you happened to be in: that is not a different screen.
    this is ShellRoute.Notes && other is ShellRoute.Notes -> true
    else -> this == other
  }
}
