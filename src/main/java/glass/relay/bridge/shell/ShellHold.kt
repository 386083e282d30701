package glass.relay.bridge.shell

import kotlin.reflect.KProperty
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the shell's [ShellNav] state. It can be used as a property delegate;
 * [set] / [update] are the explicit forms.
 */
class ShellHold {
    /** Whether anything has written the live copy yet. */
    @Volatile
    private var live = false

    private val held = MutableStateFlow(ShellNav())

    val nav: StateFlow<ShellNav> = held

    val current: ShellNav get() = held.value

    fun set(next: ShellNav) {
        // Marked live before the write, so a later adopt of a saved nav cannot replace it.
        live = true
        held.value = next
    }

    fun update(change: (ShellNav) -> ShellNav) {
        live = true
        // StateFlow.update may call change more than once under contention, so change should have
        // no side effects.
        held.update(change)
    }

    /**
     * Takes in the saved nav: resets to `ShellNav()` when nothing was saved,
     * else adopts the saved nav unless the live copy was already written.
     */
    fun adopt(saved: ShellNav?): ShellNav {
        // A null saved nav resets even after live writes; a non-null one is taken only before any
        // write.
        if (saved == null) set(ShellNav()) else if (!live) set(saved)
        return current
    }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): ShellNav = current

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: ShellNav) = set(value)
}
