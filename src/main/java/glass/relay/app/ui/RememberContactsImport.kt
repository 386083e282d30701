package glass.relay.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Resources
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import glass.relay.app.R
import glass.relay.app.RelayPrefs
import glass.relay.app.people.ContactsReader
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.bridge.people.ContactChoice
import glass.relay.bridge.people.ContactChooser
import glass.relay.bridge.people.ContactRecord
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * The shared gate for sharing the phone's contacts: [ContactsImport.start] explains and asks for
 * the contacts permission when it is missing, reads the contacts, lets the user choose which to
 * share, and sends only the chosen ones through [send]. [done] hears whether they went and, when
 * not, the line that says why.
 */
@Composable
fun rememberContactsImport(
    send: suspend (List<JSONObject>) -> Unit,
    done: (Boolean, String?) -> Unit,
): ContactsImport {
    val context = LocalContext.current
    val prefs = remember { RelayPrefs(context) }
    val scope = rememberCoroutineScope()
    val finished = rememberUpdatedState(done)
    val disclosing = remember { mutableStateOf(false) }
    val choosing = remember { mutableStateOf<List<ContactRecord>?>(null) }
    val line = remember { mutableStateOf("") }
    val failed = remember { mutableStateOf(false) }
    val notGranted = stringResource(R.string.people_contacts_not_granted)
    val notConnected = stringResource(R.string.people_export_not_connected)
    val report: (Boolean, String?) -> Unit = { sent, why -> finished.value(sent, why) }

    // Reads the contacts off the main thread and offers them to choose from.
    fun read() {
        scope.launch {
            choosing.value = withContext(Dispatchers.IO) { ContactsReader.read(context.contentResolver) }
        }
    }
    val permission = rememberTrackedLauncher("picker.permission", ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) read() else {
            failed.value = true
            report(false, line.value.ifEmpty { notGranted })
        }
    }
    fun begin() {
        failed.value = false
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) read() else disclosing.value = true
    }

    return ContactsImport(
        begin = ::begin,
        change = ::begin,
        chosen = prefs.contactsChoice.isMade,
        line = line.value.ifEmpty { null },
        failed = failed.value,
        Dialogs = {
            if (disclosing.value) {
                AlertDialog(
                    onDismissRequest = { disclosing.value = false; report(false, null) },
                    title = { Text(stringResource(R.string.people_contacts_disclosure_title)) },
                    text = { Text(stringResource(R.string.people_contacts_disclosure)) },
                    confirmButton = {
                        ContactsImportContinueContent(notGranted, permission, disclosing, line) { Text(stringResource(R.string.meet_continue)) }
                    },
                    dismissButton = {
                        ContactsImportNotNowContent(report, disclosing) { Text(stringResource(R.string.meet_not_now)) }
                    },
                )
            }
            choosing.value?.let { records ->
                ContactsChooserSheet(
                    records = records,
                    previous = prefs.contactsChoice,
                    onCancel = {
                        choosing.value = null
                        report(false, null)
                    },
                    onShare = { choice ->
                        prefs.contactsChoice = choice
                        choosing.value = null
                        scope.launch {
                            contactsImportSend(records, choice, report, context.resources, send, notConnected, line, failed)
                        }
                    },
                )
            }
        },
    )
}

/**
 * Sends only the chosen records, in the import's batches, and tells [done] how it went; a failed
 * send keeps [notConnected] as the line and marks the import failed.
 */
suspend fun rememberContactsImportUpload(
    done: (Boolean, String?) -> Unit,
    resources: Resources,
    send: suspend (List<JSONObject>) -> Unit,
    notConnected: String,
    line: MutableState<String>,
    failed: MutableState<Boolean>,
    records: List<ContactRecord>,
    picked: ContactChoice,
) {
    val region = resources.configuration.locales[0]?.country ?: Locale.getDefault().country
    val batches = ContactChooser.upload(records, picked, region, UUID.randomUUID().toString())
    if (batches == null) {
        done(false, null)
        return
    }
    try {
        send(batches)
        failed.value = false
        done(true, null)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        line.value = notConnected
        failed.value = true
        done(false, notConnected)
    }
}
