package glass.relay.app.ui

import android.webkit.WebView
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import glass.relay.bridge.conversation.WidgetProfiles

/**
 * WebView profiles lent to widget documents, so each document's web
 * storage and cookies stay apart. Profile names are based on a base-36
 * timestamp taken when this object is first loaded.
 */
object WidgetStorage {
    private val profiles = WidgetProfiles(System.currentTimeMillis().toString(36))

    /**
     * Attach a fresh profile to `view`, deleting leftover profiles once per
     * process. Null when multi-profile is unsupported or any step fails.
     */
    fun lend(view: WebView): String? {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)) return null
        val name = runCatching {
            val store = ProfileStore.getInstance()
            if (!profiles.swept) {
                // Marked before sweeping, so a failed sweep is never retried. Each deletion fails
                // on its own without stopping the lend.
                profiles.swept = true
                profiles.leftovers(store.allProfileNames).forEach {
                    runCatching { store.deleteProfile(it) }
                }
            }
            val name = profiles.take()
            store.getOrCreateProfile(name)
            name
        }.getOrNull() ?: return null
        runCatching {
            WebViewCompat.setProfile(view, name)
        }.onFailure {
            // A profile that could not be attached is wiped at once. This return leaves lend, not
            // just the lambda.
            giveBack(name)
            return null
        }
        return name
    }

    /**
     * Wipe the web storage and cookies of profile `name`; once the cookies
     * are gone the profile is reported as emptied.
     */
    fun giveBack(name: String) {
        val profile: Profile = runCatching {
            ProfileStore.getInstance().getProfile(name)
        }.getOrNull() ?: return
        runCatching {
            profile.webStorage.deleteAllData()
            // Emptied is reported only from the cookie callback, after removal finishes. If any
            // step throws, it is never reported.
            profile.cookieManager.removeAllCookies {
                profiles.emptied(name)
            }
        }
    }
}
