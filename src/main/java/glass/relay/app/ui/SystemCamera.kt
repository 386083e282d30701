package glass.relay.app.ui

import android.net.Uri

/**
 * Hands a capture URI to the system camera through a replaceable [start].
 */
class SystemCamera {
    /**
     * Defaults to a no-op, so launch does nothing until start is assigned.
     */
    internal var start: (Uri) -> Unit = {}
    fun launch(uri: Uri) = start(uri)
}
