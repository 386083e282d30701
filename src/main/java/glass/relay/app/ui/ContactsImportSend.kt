/*
 * Passes the picked records, the send function and the shared line and failure states straight to
 * rememberContactsImportUpload, adding no logic of its own.
 */
package glass.relay.app.ui

import android.content.res.Resources
import androidx.compose.runtime.MutableState
import glass.relay.bridge.people.ContactChoice
import glass.relay.bridge.people.ContactRecord
import org.json.JSONObject

/**
 * Uploads the picked contact records; the upload reports its result through [done].
 */
suspend fun contactsImportSend(
    records: List<ContactRecord>,
    picked: ContactChoice,
    done: (Boolean, String?) -> Unit,
    resources: Resources,
    send: suspend (List<JSONObject>) -> Unit,
    notConnected: String,
    line: MutableState<String>,
    failed: MutableState<Boolean>,
) {
    // The argument order differs from this function's own parameters, with records and picked
    // placed last.
    rememberContactsImportUpload(done, resources, send, notConnected, line, failed, records, picked)
}
