package glass.relay.bridge.shell

import glass.relay.bridge.life.LauncherApp
import glass.relay.bridge.life.LauncherFirstParty

/** The place a launcher app lands. */
val LauncherFirstParty.place: ShellPlace
  get() = when (this) {
    // No else branch, so a new LauncherFirstParty entry fails to compile until it gets a place
    // here and a route in shellRoute.
    LauncherFirstParty.Terminal -> ShellPlace.Root(ShellTab.Relay)
    LauncherFirstParty.Done -> ShellPlace.Root(ShellTab.Work)
    LauncherFirstParty.Day -> ShellPlace.Root(ShellTab.Day)
    // Calendar is pushed onto the Day tab, while Day itself lands on that tab's root.
    LauncherFirstParty.Calendar -> ShellPlace.Pushed(ShellTab.Day)
    LauncherFirstParty.People -> ShellPlace.Pushed(ShellTab.Life)
    LauncherFirstParty.Automations -> ShellPlace.Pushed(ShellTab.Life)
    LauncherFirstParty.Fitness -> ShellPlace.Pushed(ShellTab.Life)
    LauncherFirstParty.Finance -> ShellPlace.Pushed(ShellTab.Life)
    LauncherFirstParty.Growth -> ShellPlace.Pushed(ShellTab.Life)
    LauncherFirstParty.Projects -> ShellPlace.Pushed(ShellTab.Life)
    LauncherFirstParty.Photos -> ShellPlace.Pushed(ShellTab.Day)
    LauncherFirstParty.Notes -> ShellPlace.Pushed(ShellTab.Day)
    LauncherFirstParty.Footage -> ShellPlace.Pushed(ShellTab.Day)
    LauncherFirstParty.Progress -> ShellPlace.Root(ShellTab.Goals)
    // Connectors is the only entry that lands in settings. open leaves the nav unchanged and
    // reports ShellOpening.Settings.
    LauncherFirstParty.Connectors -> ShellPlace.Settings
    LauncherFirstParty.Scratchpad -> ShellPlace.Pushed(ShellTab.Life)
  }

/** The place any launcher app lands. Apps without a first-party entry go under Life. */
val LauncherApp.place: ShellPlace
  get() = firstParty?.place ?: ShellPlace.Pushed(ShellTab.Life)

/** True when this app lands on the Relay tab's root. */
val LauncherApp.putsSettingsAway: Boolean get() = place == ShellPlace.Root(ShellTab.Relay)

/** The screen that carries you there. Null = switch the tab and present nothing. */
fun LauncherApp.shellRoute(date: String = ""): ShellRoute? = when (firstParty) {
  // The date passes through as given, including the empty default.
  LauncherFirstParty.Calendar -> ShellRoute.Calendar(date)
  LauncherFirstParty.People -> ShellRoute.People
  LauncherFirstParty.Automations -> ShellRoute.Automations
  LauncherFirstParty.Fitness -> ShellRoute.Fitness
  LauncherFirstParty.Finance -> ShellRoute.Finance
  LauncherFirstParty.Growth -> ShellRoute.Growth
  LauncherFirstParty.Projects -> ShellRoute.Projects
  LauncherFirstParty.Photos -> ShellRoute.Photos
  // Notes is built with its defaults. open treats any Notes already on top as the same screen, so
  // a second one is never stacked.
  LauncherFirstParty.Notes -> ShellRoute.Notes()
  LauncherFirstParty.Footage -> ShellRoute.Footage
  LauncherFirstParty.Scratchpad -> ShellRoute.MadeForYou
  // Place-only entries: switch the tab and present nothing.
  LauncherFirstParty.Terminal, LauncherFirstParty.Done, LauncherFirstParty.Day,
  LauncherFirstParty.Progress, LauncherFirstParty.Connectors -> null
  // Not a first-party entry: open the app itself.
  null -> ShellRoute.App(id)
}
