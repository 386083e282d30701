package glass.relay.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import glass.relay.app.telemetry.Diag
import glass.relay.bridge.account.OpenLink

object OpenLinkClipboard {
    private const val TAG = "RelayOpenLink"

    /**
     * Runs at most once per preferences store. Every path past the first check sets the flag,
     * including paths that find nothing.
     */
    fun checkOnce(activity: Activity) {
        val seen = activity.getSharedPreferences("relay", Activity.MODE_PRIVATE)
        if (seen.getBoolean("openLink.clipboardChecked", false)) return

        val app = RelayApplication.from(activity)
        val dialable = app.account.state.session != null && app.boxes.pairing.canDial
        // Only the mime types are looked at first; the clip itself is
        // read only once the description says it might be ours.
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // If the clipboard service throws, it counts as having no description, so there are no
        // mime types.
        val description = runCatching { clipboard?.primaryClipDescription }.getOrNull()
        val mimeTypes = description?.let { d -> List(d.mimeTypeCount) { d.getMimeType(it) } }.orEmpty()
        // The check is recorded before the clip itself is read.
        seen.edit().putBoolean("openLink.clipboardChecked", true).apply()
        if (!OpenLink.readsClipboard(false, dialable, mimeTypes)) {
            Diag.i(TAG, if (dialable) "clipboard: set up already" else "clipboard: nothing to read")
            return
        }
        val text =
            runCatching {
                // Only the first item counts, and its text wins over its URI.
                clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
                    ?.let { it.text?.toString() ?: it.uri?.toString() }
            }.getOrNull()
        val link = OpenLink.token(text)
        if (link == null) {
            Diag.i(TAG, "clipboard: not ours")
            return
        }
        // The clipboard is emptied once the link has been taken from it.
        runCatching {
            // `clearPrimaryClip` needs API 28, so older versions overwrite the clip with an empty
            // one instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) clipboard?.clearPrimaryClip()
            else clipboard?.setPrimaryClip(ClipData.newPlainText("", ""))
        }
        Diag.i(TAG, "clipboard: ours")
        app.openLink.value = link
    }
}
