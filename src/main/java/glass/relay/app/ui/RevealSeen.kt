/*
 * Keeps the last progress day seen in private shared preferences; get returns null when the key is
 * absent or holds an empty string.
 */
package glass.relay.app.ui

import android.content.Context
import android.content.SharedPreferences

/** Last progress day opened once. `null` means never seen. */
object RevealSeen {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("relay.goals", Context.MODE_PRIVATE)

    fun get(context: Context): String? =
        prefs(context).getString("RelayProgressRevealSeen", null)?.takeIf { it.isNotEmpty() }

    fun set(context: Context, date: String) {
        // apply updates the in-memory value at once and writes to disk later, without reporting
        // failure.
        prefs(context).edit().putString("RelayProgressRevealSeen", date).apply()
    }
}
