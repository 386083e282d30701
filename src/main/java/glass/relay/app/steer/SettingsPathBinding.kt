package glass.relay.app.steer

import androidx.compose.runtime.State
import glass.relay.bridge.shell.SettingsPage
import glass.relay.bridge.shell.ShellHold
import glass.relay.bridge.shell.ShellNav
import kotlin.reflect.KProperty

/** The settings sub-page path of the held shell state. Reading [state] first makes the reader follow
 *  its changes; the path itself comes from `hold.current`. */
class SettingsPathBinding(
    private val state: State<ShellNav>,
    private val hold: ShellHold,
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): List<SettingsPage> {
        // The value read here is thrown away; only the read itself matters.
        state.value
        // A path that is not set reads as an empty list, never null.
        return hold.current.settings ?: emptyList()
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: List<SettingsPage>) {
        // The new path is applied to the hold's current state, not to the value of [state].
        hold.update { it.settingsPath(value) }
    }
}
