package glass.relay.app.viewer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackScreen
import glass.relay.app.telemetry.tapClickable
import glass.relay.app.ui.EmptyState
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.viewer.OutputCompare
import glass.relay.bridge.viewer.OutputReader
import glass.relay.bridge.viewer.Viewer
import glass.relay.bridge.viewer.ViewerJournal
import glass.relay.bridge.viewer.ViewerTestLine
import glass.relay.bridge.viewer.WorkVersion
import glass.relay.bridge.work.WorkOutput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Versions sheet: every version newest first, with what changed and how it tested. A tap
 * opens that version; "Go back" restores an older one; "Compare" picks two to see side by side.
 */
@Composable
internal fun VersionsSheet(
    output: WorkOutput,
    versions: List<WorkVersion>,
    shown: Int?,
    reader: OutputReader?,
    onPick: (Int) -> Unit,
    onRestore: (Int) -> Unit,
    onDone: () -> Unit,
) {
    TrackScreen("sheet.viewer.versions")
    val list = Viewer.versionList(output, versions)
    val picking = remember { mutableStateOf(false) }
    val picks = remember { mutableStateOf<List<Int>>(emptyList()) }
    val comparing = remember { mutableStateOf<Pair<Int, Int>?>(null) }
    ModalBottomSheet(
        onDismissRequest = onDone,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Palette.ground,
    ) {
        val pair = comparing.value
        if (pair != null) {
            CompareView(reader, output, pair, onBack = { comparing.value = null })
            return@ModalBottomSheet
        }
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { SheetTop(stringResource(R.string.viewer_versions), onDone) }
                if (list.size > 1) VersionsPickButton(shown, list, picking, picks)
            }
            val newest = list.maxOfOrNull { it.n }
            list.forEach { version ->
                VersionRow(
                    version = version,
                    shown = version.n == shown,
                    picked = picking.value && version.n in picks.value,
                    restorable = !picking.value && version.n != newest && version.kept != false,
                    onTap = {
                        if (picking.value) {
                            // Two at most: a third pick lets go of the oldest one.
                            val now = picks.value
                            picks.value = if (version.n in now) now - version.n else (now + version.n).takeLast(2)
                        } else {
                            onPick(version.n)
                        }
                    },
                    onRestore = { onRestore(version.n) },
                )
            }
            AnimatedVisibility(visible = picking.value) {
                with(VersionsCompareSlot(picks, comparing)) { Content() }
            }
        }
    }
}

@Composable
private fun VersionRow(
    version: WorkVersion,
    shown: Boolean,
    picked: Boolean,
    restorable: Boolean,
    onTap: () -> Unit,
    onRestore: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .tapClickable("viewer.versions.version", ControlKind.GO, item = version.n.toString(), role = Role.Button, onClick = onTap)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("v${version.n}", Modifier.width(44.dp), color = Palette.ink, style = RelayType.figures(RelayType.rowTitle))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val line = when (val said = Viewer.versionLine(version)) {
                is Viewer.VersionLine.WentBack -> stringResource(R.string.viewer_went_back) + " · v${said.from}"
                is Viewer.VersionLine.Change -> said.text
            }
            if (line.isNotEmpty()) Text(line, color = Palette.ink, style = RelayType.body, maxLines = 2, overflow = TextOverflow.Ellipsis)
            val meta = if (version.kept == false) stringResource(R.string.viewer_version_not_kept) else testWords(Viewer.tested(version.tested))
            Text(meta, color = Palette.inkMid, style = RelayType.meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (restorable) {
            Text(
                stringResource(R.string.viewer_go_back),
                Modifier.heightIn(min = 44.dp)
                    .tapClickable("viewer.versions.restore", ControlKind.SET, item = version.n.toString(), role = Role.Button, onClick = onRestore)
                    .padding(horizontal = 8.dp, vertical = 12.dp),
                color = Palette.ink,
                style = RelayType.button,
            )
        }
        if (shown || picked) Icon(Icons.Outlined.Check, null, Modifier.size(20.dp), tint = Palette.ink)
    }
}

@Composable
private fun testWords(line: ViewerTestLine): String = when (line) {
    ViewerTestLine.NotTested -> stringResource(R.string.viewer_not_tested)
    ViewerTestLine.Tested -> stringResource(R.string.viewer_tested)
    is ViewerTestLine.Said -> line.how
    ViewerTestLine.Failed -> stringResource(R.string.viewer_test_failed)
}

/** Two versions side by side: pictures under a slider, or the cells or sentences that changed. */
@Composable
private fun CompareView(reader: OutputReader?, output: WorkOutput, pair: Pair<Int, Int>, onBack: () -> Unit) {
    TrackScreen("viewer.compare")
    val (a, b) = pair
    // Null while reading; then the comparison, or an empty one when it could not be read.
    val compare by produceState<OutputCompare?>(null, output.id, a, b) {
        val read = withContext(Dispatchers.IO) { reader?.let { compareOrNull(it, output, a, b) } }
        journal(ViewerJournal.compare(output.kind, if (read != null) "ok" else "failed", System.currentTimeMillis()))
        value = read ?: OutputCompare()
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        SheetTop(stringResource(R.string.viewer_compare_pair, "v$a", "v$b"), onBack)
        val shown = compare ?: return@Column
        when (shown.shape) {
            OutputCompare.Shape.Slider -> {
                val pictures = shown.pictures.orEmpty()
                CompareSlider(reader, output, pictures.first(), a, pictures.last(), b)
            }
            OutputCompare.Shape.Cells -> shown.cells.orEmpty().forEach { cell ->
                ChangeRow(listOfNotNull(cell.sheet, cell.cell).joinToString(" · "), cell.a, cell.b, R.string.viewer_was_cell)
            }
            OutputCompare.Shape.Sentences -> shown.sentences.orEmpty().forEach { sentence ->
                ChangeRow(sentence.page?.let { stringResource(R.string.viewer_page, it) }.orEmpty(), sentence.a, sentence.b, R.string.viewer_was_sentence)
            }
            null -> EmptyState(Icons.Outlined.Check, R.string.viewer_nothing_to_compare)
        }
    }
}

@Composable
private fun ChangeRow(where: String, was: String?, now: String?, wasWord: Int) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        if (where.isNotEmpty()) Text(where, color = Palette.inkMid, style = RelayType.meta.copy(fontWeight = FontWeight.SemiBold))
        Text(now.orEmpty(), color = Palette.ink, style = RelayType.body)
        if (!was.isNullOrEmpty()) Text(stringResource(wasWord) + ": " + was, color = Palette.inkMid, style = RelayType.meta)
    }
}

/** The older picture under the newer one, the newer one shown left of the slider. */
@Composable
private fun CompareSlider(reader: OutputReader?, output: WorkOutput, rawA: String, a: Int, rawB: String, b: Int) {
    val older by produceState<ImageBitmap?>(null, rawA, a) {
        value = reader?.let { withContext(Dispatchers.IO) { PictureFetch(it.comparePicture(rawA, output.id, a)).load() } }
    }
    val newer by produceState<ImageBitmap?>(null, rawB, b) {
        value = reader?.let { withContext(Dispatchers.IO) { PictureFetch(it.comparePicture(rawB, output.id, b)).load() } }
    }
    val at = remember { mutableFloatStateOf(0.5f) }
    val ratio = (newer ?: older)?.let { it.width.toFloat() / it.height.coerceAtLeast(1) } ?: 1f
    BoxWithConstraints(
        Modifier.fillMaxWidth().padding(20.dp).aspectRatio(ratio).clipToBounds()
            .pointerInput(Unit) { awaitEachGesture { slideToCompare(at) } },
    ) {
        older?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        newer?.let {
            Image(
                it, null,
                Modifier.fillMaxSize().drawWithContent {
                    clipRect(right = size.width * at.floatValue) { this@drawWithContent.drawContent() }
                },
                contentScale = ContentScale.Fit,
            )
        }
        Box(
            Modifier.offset(x = maxWidth * at.floatValue - 1.dp).width(2.dp).fillMaxHeight().background(Palette.ink),
        )
    }
}
