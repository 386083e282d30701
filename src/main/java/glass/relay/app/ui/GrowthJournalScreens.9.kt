package glass.relay.app.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import glass.relay.bridge.goals.GrowthResult
import kotlinx.coroutines.launch

@Composable
private fun GrowthPagesSheet(
    actions: GrowthActions,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This one limit bounds the picker, the PICK button, the page list and the SEND button.
    val max = actions.maxPages
    var pages by remember { mutableStateOf<List<Prepared>>(emptyList()) }
    var current by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }
    var countText by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<GrowthResult?>(null) }
    // Prepares one picked image off the main thread and adds it as a page.
    val take: (Uri?) -> Unit = { uri ->
        if (uri != null) {
            scope.launch {
                // A null result means the image could not be read. It adds no page and shows an
                // error instead.
                val page = growthPagesSheetResize(context, uri)
                if (page == null) {
                    countText = "could not read that image"
                } else if (pages.size < max) {
                    pages = pages + page
                    countText = null
                } else {
                    countText = "more than $max pages — max $max per entry"
                }
            }
        }
    }
    // Only as many picked images as there are free page slots are taken.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(max)) { uris ->
        uris.take(max - pages.size).forEach { take(it) }
    }
    SurfaceSheet(label = "ADD PAGES", onCancel = onClose) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = { pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !busy && pages.size < max,
                    colors = fieldActionColors(),
                ) { Text("PICK") }
            }
            pages.forEachIndexed { n, _ ->
                Text(
                    "page ${n + 1}",
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            inputErrorText(countText, hasError = true)
            submitOutcomeText(
                outcome = result,
                ambiguousMessage = GrowthUserMessage.AMBIGUOUS_RESULT,
                outcomeError = GrowthUserMessage::forError,
                outcomeStatus = GrowthUserMessage::statusFor,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onClose, colors = fieldActionColors()) { Text("CANCEL") }
                TextButton(
                    enabled = !busy && pages.isNotEmpty() && pages.size <= max,
                    onClick = {
                        if (pages.size > max) {
                            countText = "more than $max pages — max $max per entry"
                        } else {
                            scope.launch {
                                // While busy is true, both PICK and SEND are disabled, so the list
                                // cannot change during a send and a second send cannot start.
                                busy = true
                                // The count sent is kept so the status line reads, for example,
                                // "growing 3 pages…". It is cleared afterwards so the label falls
                                // back to "growing…".
                                current = pages.size
                                result = actions.addPages(pages)
                                current = null
                                busy = false
                            }
                        }
                    },
                    colors = fieldActionColors(),
                ) { Text("SEND") }
            }
            submitStatusText(
                busy = busy,
                busyLabel = current?.let { "growing $it pages…" } ?: "growing…",
            )
        }
    }
}
