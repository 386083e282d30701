/*
 * Reads a user-picked CSV file, refuses it if it is unreadable or too big, and otherwise hands it
 * to the caller's onUpload callback. The callback also receives a command builder that records the
 * import with the chosen list, temperature, basis, notes and ok flag. Results go back through
 * Compose state holders: a refusal message id, an uploading flag, and the returned import id.
 */
package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import glass.relay.app.R
import glass.relay.bridge.people.ConsentBasis
import glass.relay.bridge.people.CrmList
import glass.relay.bridge.people.Temperature
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun uploadCsv(
    context: Context,
    uri: Uri,
    refusalState: MutableState<Int?>,
    uploadingState: MutableState<Boolean>,
    onUpload: suspend (command: (String) -> JSONObject?, filename: String, content: ByteArray) -> String?,
    list: String,
    listName: String,
    temperature: Temperature,
    basis: ConsentBasis,
    notes: String,
    ok: Boolean,
    importIdState: MutableState<String?>,
) {
    val content = withContext(Dispatchers.IO) { readCapped(context, uri) }
    when (CrmList.refusal(content)) {
        CrmList.FileRefusal.UNREADABLE -> {
            refusalState.value = R.string.csv_unreadable; return
        }

        CrmList.FileRefusal.TOO_BIG -> {
            refusalState.value = R.string.csv_too_big; return
        }

        null -> Unit
    }
    // Set only after the file passes the checks, so a refused file never shows the uploading
    // state.
    uploadingState.value = true
    try {
        // Falls back to "list.csv" when no display name is found.
        val filename = withContext(Dispatchers.IO) { displayName(context, uri) } ?: "list.csv"
        val importId = withContext(Dispatchers.IO) {
            onUpload(
                { importId -> CrmList.importPut(list, listName, importId, temperature, basis, notes, ok) },
                filename,
                content!!,
            )
        }
        importIdState.value = importId
    } catch (e: Exception) {
        // Any exception from reading the name or from onUpload shows this one message.
        refusalState.value = R.string.csv_not_connected
    } finally {
        // Runs on success and on failure, so the uploading flag is always cleared.
        uploadingState.value = false
    }
}
