/*
 * Sheet for collecting up to ten photos as journal pages, showing them as removable thumbnails and
 * saving them through the supplied actions. Camera and library results both feed one add callback,
 * which prepares each picked image in its own coroutine and appends it to the page list. The page
 * list, step, error, result and done holders are shared state: the editing UI reads them, and the
 * save button passes all of them to uploadGrowthPages. The sheet body then shows the finished
 * view, a progress view or the editor, depending on those holders.
 */
package glass.relay.app.ui

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.goals.GrowthResult
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.launch

// Sheet that lets the user add photos as journal pages, remove them again and save them.
@Composable
internal fun GrowthPagesSheet(
    actions: GrowthActions,
    onClose: () -> Unit,
) {
    // The same context serves page preparation, string lookup for the error text, and the package
    // manager camera check.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is replaced with a new list on every change, never mutated in place, so Compose
    // sees each write and recomposes.
    val pages = remember { mutableStateOf<List<Prepared>>(emptyList()) }
    // A non-null step switches the body to GrowthWorking; in this code it is only changed through
    // the holder handed to uploadGrowthPages.
    val working = remember { mutableStateOf<Int?>(null) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the result of a save, handed over as result; growthSentence turns it into an optional
    // message shown below the buttons.
    val unbuilt = remember { mutableStateOf<GrowthResult?>(null) }
    // One limit serves three checks: the picker's maximum, the append check in add, and hiding
    // both add buttons once the list is full.
    val visionCap = 10
    // Keyed on scope and context, so the camera and picker callbacks keep the same lambda across
    // recompositions.
    val add = remember<(Uri) -> Unit>(scope, context) {
        { uri ->
            scope.launch {
                // Each photo gets its own coroutine and is appended only when its own page is
                // prepared, not in one batch.
                when (val prepared = preparePickedPage(context, uri)) {
                    // An unreadable photo only sets the message; pages already in the list stay.
                    null -> error.value = context.getString(R.string.growth_unreadable_photo)
                    else -> {
                        error.value = null
                        // The cap is checked when each page finishes, so with 9 pages and 3 photos
                        // picked, only the first to finish is added and the other two are dropped
                        // without a message.
                        if (pages.value.size < visionCap) pages.value = pages.value + prepared
                    }
                }
            }
        }
    }
    val camera = rememberCamera(add)
    // Each picked Uri goes through add on its own; an empty or cancelled pick adds nothing.
    val onPicked = remember<(List<Uri>) -> Unit>(add) {
        { uris -> uris.forEach { uri -> add(uri) } }
    }
    // The picker can return up to ten images whatever the list already holds, so the check in add
    // is what enforces the total.
    val library = rememberTrackedLauncher(
        screen = "picker.photos.journal",
        contract = ActivityResultContracts.PickMultipleVisualMedia(visionCap),
        onPicked,
    )
    // Without any camera the take-photo button is never shown, so the camera launcher is never
    // called.
    val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

    GrowthSheet(title = R.string.growth_add_page, onClose = onClose) {
        val status = working.value
        // Order sets precedence: a finished save wins over an active step, and the editor shows
        // only when neither applies.
        when {
            done.value -> SheetDone(R.string.growth_in_journal, onClose)
            status != null -> GrowthWorking(status)
            else -> {
                if (pages.value.isNotEmpty()) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        pages.value.forEachIndexed { index, prepared ->
                            val bitmap = remember(prepared) {
                                BitmapFactory.decodeByteArray(prepared.bytes, 0, prepared.bytes.size)
                                    ?.asImageBitmap()
                            }
                            // Reads pages.value only at tap time and drops whatever sits at this
                            // index then; with pages [a, b, c], tapping the second tile leaves [a,
                            // c].
                            val remove = remember(index) {
                                {
                                    pages.value = pages.value.filterIndexed { i, _ -> i != index }
                                    // The lambda returns Unit because it is passed as an onClick
                                    // handler.
                                    Unit
                                }
                            }
                            Box(
                                modifier = Modifier
                                    .size(96.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Palette.surface),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                if (bitmap != null) {
                                    Image(
                                        bitmap = bitmap,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                    )
                                }
                                // A 44 dp touch target around the 18 dp close icon, placed in the
                                // tile's top-end corner.
                                Box(
                                    modifier = Modifier.align(Alignment.TopEnd).size(44.dp).tapClickable(
                                        id = "growth.journal_page_remove",
                                        kind = ControlKind.DELETE,
                                        label = index.toString(),
                                        role = Role.Button,
                                        onClick = remove,
                                    ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Icon(
                                        imageVector = Icons.Outlined.Close,
                                        contentDescription = stringResource(R.string.growth_remove),
                                        modifier = Modifier
                                            .size(18.dp)
                                            .background(Palette.ground, RoundedCornerShape(9.dp)),
                                        tint = Palette.ink,
                                    )
                                }
                            }
                        }
                    }
                }
                // Both add buttons disappear once the list reaches the cap, while the save button
                // stays.
                if (hasCamera && pages.value.size < visionCap) {
                    Pill(
                        stringResource(R.string.fitness_take_photo),
                        false,
                        true,
                        "growth.pages.camera",
                        ControlKind.CONSENT,
                        true,
                        onClick = { camera() },
                    )
                }
                // The library button does not need a camera, so it is the only way to add pages on
                // devices without one.
                if (pages.value.size < visionCap) {
                    Pill(
                        stringResource(R.string.finance_choose_photo),
                        false,
                        true,
                        "growth.pages.library",
                        ControlKind.CONSENT,
                        true,
                        onClick = {
                            library.launch(
                                PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                                ),
                            )
                        },
                    )
                }

                // The pick error and the save result message can both be shown at once.
                error.value?.let { GrowthFault(it) }
                growthSentence(unbuilt.value)?.let { GrowthFault(it) }

                // Save is offered only when there is at least one page.
                if (pages.value.isNotEmpty()) {
                    Pill(
                        stringResource(R.string.growth_save),
                        true,
                        true,
                        "growth.pages.save",
                        ControlKind.SEND,
                        true,
                        onClick = remember(scope, actions, context) {
                            {
                                // The upload runs in the composition's scope, so it is cancelled
                                // if the sheet leaves the composition.
                                scope.launch {
                                    uploadGrowthPages(
                                        context = context,
                                        actions = actions,
                                        step = working,
                                        fault = error,
                                        result = unbuilt,
                                        pages = pages,
                                        done = done,
                                    )
                                }
                                // Returns Unit rather than the Job from launch, to match the click
                                // handler's type.
                                Unit
                            }
                        },
                    )
                }
            }
        }
    }
}
