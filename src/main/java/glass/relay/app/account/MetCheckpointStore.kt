package glass.relay.app.account

import android.content.Context

/**
 * Where the id of the user who was last met is kept on this phone, read back by
 * [glass.relay.bridge.onboarding.MetCheckpoint.metBefore].
 */
class MetCheckpointStore(context: Context) {
    private val store = context.getSharedPreferences("relay", Context.MODE_PRIVATE)

    /** The stored user id, or null when nobody was met on this phone. */
    fun read(): String? = store.getString(KEY, null)

    private companion object {
        const val KEY = "meet.metUser"
    }
}
