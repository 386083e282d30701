package glass.relay.app.ui

import java.util.Locale

/** Upper-cases the first letter of a name. */
internal object JobPlaceName {
    /**
     * The name must not be empty, because substring(0, 1) throws otherwise.
     */
    fun raised(name: String): String =
        name.substring(0, 1).uppercase(Locale.ROOT) + name.substring(1)
}
