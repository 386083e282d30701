/*
 * Runs the tax-photo send flow through three caller-owned states: step holds the progress string
 * resource, or null when idle; done marks success; fault holds a failure result. The photo is read
 * on the IO dispatcher, uploaded, wrapped into a tax-upload command, and passed to runOnMain,
 * whose callback settles the states.
 */
package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import glass.relay.app.R
import glass.relay.bridge.finance.FinanceResult
import glass.relay.bridge.finance.FinanceTaxUpload
import glass.relay.bridge.finance.FinanceWire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uploads a tax photo: prepares it off the main thread, uploads it, then sends the tax-upload command.
 */
suspend fun sendUploadPhoto(
    context: Context,
    actions: FinanceActions,
    step: MutableState<Int?>,
    uri: Uri,
    kind: FinanceTaxUpload,
    done: MutableState<Boolean>,
    fault: MutableState<FinanceResult?>,
) {
    step.value = R.string.finance_sending_photo
    val prepared = withContext(Dispatchers.IO) { PreparedUpload(context, uri).prepared() }
    val command =
        prepared?.let {
            // Any exception from upload becomes null, so it reaches the same failure branch as a
            // photo that could not be prepared.
            runCatching {
                    actions.upload(it.bytes, it.width, it.height, kind.fileName)
                }
                .getOrNull()
        }
            ?.let { FinanceWire.taxUpload(kind, it) }
    if (command == null) {
        step.value = null
        done.value = false
        // A null prepared value picks the open-failure text; otherwise the upload failed, so the
        // send-failure text is shown.
        fault.value =
            FinanceResult(
                "",
                "",
                false,
                context.getString(
                    if (prepared == null) R.string.fitness_couldnt_open_photo
                    else R.string.fitness_couldnt_send_photo,
                ),
            )
        return
    }
    step.value = R.string.finance_reading_it
    runOnMain(actions, command) { result ->
        step.value = null
        // Success clears any earlier fault, while failure keeps the returned result as the fault.
        done.value = result.ok
        fault.value = if (result.ok) null else result
    }
}
