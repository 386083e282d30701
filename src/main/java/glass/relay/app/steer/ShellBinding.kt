package glass.relay.app.steer

import androidx.compose.runtime.State
import glass.relay.bridge.shell.ShellHold
import glass.relay.bridge.shell.ShellNav
import kotlin.reflect.KProperty

/** A property whose value is the hold's current state, and whose write sets the hold. Reading [state]
 *  first makes the reader follow its changes. */
class ShellBinding(
    private val state: State<ShellNav>,
    private val hold: ShellHold,
) {
    operator fun getValue(thisRef: Any?, property: KProperty<*>): ShellNav {
        // Its result is unused; keep this read even though nothing uses its value.
        state.value
        // The hold supplies the value returned.
        return hold.current
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: ShellNav) {
        hold.set(value)
    }
}
