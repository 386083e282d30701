package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import glass.relay.bridge.glasses.FirmwareFault
import glass.relay.bridge.glasses.SoftwareFile
import glass.relay.bridge.glasses.UpdateState
import glass.relay.bridge.glasses.UpdateWords
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Turn a picked file into an install candidate: resolve its display name, read its bytes off the
 * main thread and open them as a [SoftwareFile]. Unreadable or invalid files become [UpdateState.Failed].
 */
internal suspend fun loadPickedFirmware(
    context: Context,
    uri: Uri,
    state: MutableState<UpdateState>,
) {
    // The name is resolved first so that a failure to read the bytes can still be reported against
    // the file name.
    val fileName = glass.relay.app.ui.pickerDisplayName(context, uri)
    val bytes = withContext(Dispatchers.IO) { PickedBytesReader(context, uri)() }
    val next =
        if (bytes == null) {
            // A file whose bytes cannot be read is reported the same way as one with invalid
            // content.
            UpdateState.Failed(fileName, UpdateWords.NotASoftwareFile)
        } else {
            // Any failure that is not a FirmwareFault falls back to NotASoftwareFile.
            SoftwareFile.open(fileName, bytes, false)
                .fold(
                    onSuccess = { UpdateState.Pending(it) },
                    onFailure = { error ->
                        UpdateState.Failed(fileName, (error as? FirmwareFault)?.words ?: UpdateWords.NotASoftwareFile)
                    },
                )
        }
    // The state is written once, after both reads finish, so observers never see a half-loaded
    // file.
    state.value = next
}
