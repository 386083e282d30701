/*
 * Unregisters a SharedPreferences change listener when the owning effect is disposed, so the store
 * stops calling it.
 */
package glass.relay.app.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

private class InviteStoreDispose(
    private val store: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() = store.unregisterOnSharedPreferenceChangeListener(listener)
}
