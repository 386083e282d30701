package glass.relay.app.fitness

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

/**
 * The Health Connect privacy-policy entry point.
 *
 * It renders nothing of its own: it opens [PRIVACY_URL] in the browser and
 * then finishes.
 */
class HealthPrivacyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Best effort: when nothing can open the link the page just closes
        // instead of crashing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        // Finished whether or not the browser opened, so this empty screen is never left behind
        // the browser or on the back stack.
        finish()
    }

    companion object {
        const val PRIVACY_URL = "https://policy-site.example/privacy"
    }
}
