package glass.relay.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.telemetry.rememberTrackedLauncher
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.accounts.Said
import glass.relay.bridge.attach.UploadException
import glass.relay.bridge.meet.MeetAbout
import glass.relay.bridge.meet.MeetApps
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetLife
import glass.relay.bridge.meet.MeetOffer
import glass.relay.bridge.meet.MeetPeople
import glass.relay.bridge.meet.MeetPeopleCard
import glass.relay.bridge.meet.MeetPeopleFocal
import glass.relay.bridge.meet.MeetPeopleWays
import glass.relay.bridge.meet.MeetPeopleWords
import glass.relay.bridge.meet.MeetPerson
import glass.relay.bridge.meet.MeetProof
import glass.relay.bridge.meet.MeetProposal
import glass.relay.bridge.meet.isConnected
import glass.relay.bridge.people.ExportKind
import glass.relay.bridge.steer.ControlKind

import java.util.concurrent.CancellationException

import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The export types the file picker offers (zip / json / csv).
private val EXPORT_MIMES = arrayOf(
    "application/zip",
    "application/x-zip-compressed",
    "application/json",
    "text/csv",
    "text/comma-separated-values",
)

/** A who-strip place slot's width ceiling: short, single-line, ellipsized. */
private val PLACE_MAX = 140.dp

/** The circular frame every people door sits in. */
private val DISC = 50.dp

/**
 * The People picker stage: the heading, the focal who-strip, and one disc per
 * offered door with its line underneath. A door's tap, a picked file's upload,
 * a contacts read and a closed connect sheet are all reported to the model.
 */
@Composable
fun MeetPeopleStage(model: FirstConversationModel) {
    val context = LocalContext.current
    val application = remember { RelayApplication.from(context) }
    val cloud = application.conversation
    val board by model.board.collectAsState()
    val ways by model.peopleWays.collectAsState()
    val opened by model.openedAt.collectAsState()
    val revealLanding by model.revealLandings.collectAsState()
    val connectors by application.yourAI.connectors.collectAsState()
    val words = meetPeopleWords()
    // The card the board carries, or an empty one when it sent none.
    val card = MeetPeople.card(board) ?: MeetPeopleCard()
    // The offered doors, in the card's order: one disc each.
    val offers = card.ways
    val scope = rememberCoroutineScope()
    // A 1 Hz tick that keeps the stage recomposing while any door was told
    // about less than 30 seconds ago.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(ways) {
        // The loop runs only while some door was told about under 30,000 ms ago. A new ways value
        // restarts it, and once every timestamp has aged out the effect ends without ticking.
        while (ways.toldAtMs.values.any { System.currentTimeMillis() - it < 30_000L }) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
        // The final write gives one more recomposition after the last door ages past 30 seconds,
        // so its told-about state clears even when the loop ends between ticks.
        now.longValue = System.currentTimeMillis() // settle the final state
    }
    // The measured height of the stage column, in dp.
    var listHeight by remember { mutableDoubleStateOf(0.0) }
    val density = LocalDensity.current

    // Mark the chapter as shown each time it opens.
    LaunchedEffect(opened) { model.chapterShown(MeetChapter.PEOPLE) }

    // Report the connected-apps facts whenever they change.
    val facts = appsFacts(connectors)
    // The effect is keyed on the facts value, so the model is told only when the facts change, not
    // on every recomposition.
    LaunchedEffect(facts) { model.peopleSeen(facts) }

    // Ask for the connected accounts while this stage is shown.
    AskConnectorsWhileShown(application)

    // The door waiting on the file picker, the door waiting on the contacts
    // read, and the Connect door whose app sheet is open.
    var pendingFileOffer by remember { mutableStateOf<MeetOffer?>(null) }
    var pendingContactsOffer by remember { mutableStateOf<MeetOffer?>(null) }
    var connectProposal by remember { mutableStateOf<Pair<MeetOffer, MeetProposal>?>(null) }

    // CONTACTS: the shared permission-then-read gate; its outcome is reported
    // for the door that started it.
    val contacts = rememberContactsImport(cloud::sendContacts) { allowed, reaches ->
        pendingContactsOffer?.let { model.peopleContacts(it, allowed, reaches) }
        pendingContactsOffer = null
    }

    // The three bad-file sentences, handed into the IO read below as plain strings.
    val unreadableText = stringResource(R.string.people_export_unreadable)
    val tooBigText = stringResource(R.string.people_export_too_big)
    val notConnectedText = stringResource(R.string.people_export_not_connected)

    val filePicker = rememberTrackedLauncher(
        "picker.files.meet_people",
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        val offer = pendingFileOffer ?: return@rememberTrackedLauncher
        pendingFileOffer = null
        if (uri == null) {
            model.peoplePickedNothing(offer) // a quiet cancel: the disc settles
            return@rememberTrackedLauncher
        }
        // Read on the IO dispatcher, then pick the landing and upload it.
        scope.launch {
            val reading = withContext(Dispatchers.IO) {
                readExport(context, uri, unreadableText, tooBigText)
            }
            when (reading) {
                is ExportReading.Refused -> model.peoplePickedNothing(offer, reading.sentence)
                is ExportReading.Read ->
                    when (val pick = MeetPeople.exportPick(reading.kind, offer, offers, words)) {
                        is MeetPeople.ExportPick.Refused ->
                            model.peoplePickedNothing(offer, pick.sentence)
                        is MeetPeople.ExportPick.Lands -> {
                            val kind = reading.kind
                            // The pick can land even when no kind was detected. Uploading needs a
                            // kind, so a null kind gives the not-an-export sentence.
                            if (kind == null) {
                                model.peoplePickedNothing(offer, words.notAnExport)
                                return@launch
                            }
                            // The failure sentence is built before the upload and passed on both
                            // paths, so the model has it whether the upload succeeds or throws.
                            val failed = MeetPeople.uploadFailed(words)
                            try {
                                val landed = cloud.uploadExport(kind, reading.name, reading.data)
                                model.peopleUploaded(offer, pick.offer, landed, null, failed)
                            } catch (cause: CancellationException) {
                                throw cause // never swallow cancellation
                            } catch (cause: Exception) {
                                // The hub's own sentence, or ours when it said nothing usable.
                                model.peopleUploaded(offer, pick.offer, null, uploadSentence(cause, notConnectedText), failed)
                            }
                        }
                    }
            }
        }
    }

    // A door tapped: the model says what work it needs.
    fun tap(offer: MeetOffer) {
        // A null work means the model needs nothing done for this tap.
        when (val work = model.peopleOffer(offer)) {
            null -> Unit
            is MeetPeopleWays.Work.Connect -> connectProposal = offer to work.proposal
            MeetPeopleWays.Work.Contacts -> {
                // The pending door is set before start() because the gate may answer right away,
                // and its callback reports only when a pending door exists.
                pendingContactsOffer = offer
                contacts.start() // the shared gate reads, or raises its dialog
            }
            MeetPeopleWays.Work.File -> {
                // Set before launch so the picker's result callback can find the door. It is
                // cleared again when no picker activity exists, because no result will ever
                // arrive.
                pendingFileOffer = offer
                try {
                    filePicker.launch(EXPORT_MIMES)
                } catch (cause: ActivityNotFoundException) {
                    // No picker on the device: the door goes back to open.
                    pendingFileOffer = null
                    model.peoplePickedNothing(offer)
                }
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 12.dp, bottom = 8.dp)
            .onSizeChanged { listHeight = with(density) { it.height.toDp().value.toDouble() } },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Heading(board, model.headline(MeetChapter.PEOPLE, board), revealLanding)

        // The flexible gap above the focal, with a floor so it never collapses.
        Spacer(Modifier.weight(1f).heightIn(min = 16.dp))

        Column(
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            val focal = MeetPeople.focal(
                card = card, working = MeetPeople.working(board), listed = MeetPeople.listed(listHeight),
            )
            Focal(focal = focal, words = words)

            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // With no offers the disc row is skipped, but Under still takes its 20dp slot.
                if (offers.isNotEmpty()) {
                    Discs(offers = offers, ways = ways, proofs = model.peopleProofs, now = now.longValue, words = words, onPick = ::tap)
                }
                Under(
                    offers = offers,
                    ways = ways,
                    proofs = model.peopleProofs,
                    now = now.longValue,
                    words = words,
                    offer = pendingFileOffer,
                    contactsLine = contacts.line,
                )
            }
        }

        // The flexible gap below the discs.
        Spacer(Modifier.weight(1f).heightIn(min = 8.dp))
    }

    // The contacts gate's dialogs, if it raised one.
    contacts.Dialogs()

    // The Connect door's app sheet.
    connectProposal?.let { (offer, proposal) ->
        val composio = proposal.route as? MeetProposal.Route.Composio ?: return@let
        AppConnectSheet(
            name = "sheet.meet.people_connect",
            toolkit = composio.toolkit,
            title = proposal.name,
            about = proposal.reason.ifEmpty { null },
            onClose = {
                connectProposal = null
                model.peopleDoorClosed(offer)
                // Follow the sign-in once the sheet closes, until the app shows as connected.
                application.yourAI.followSignIn(proposal.name) {
                    // Each check reads the connectors' current value, not the facts captured at
                    // composition, so a sign-in that finishes later is seen.
                    proposal.isConnected(appsFacts(application.yourAI.connectors.value))
                }
            },
        )
    }
}

/**
 * Read the picked export: its name, its bytes and the detected kind, or the
 * sentence to show instead. A file over 200 MB (declared or read) and an
 * out-of-memory read give the too-big sentence.
 */
internal fun readExport(
    context: Context,
    uri: Uri,
    unreadableText: String,
    tooBigText: String,
): ExportReading {
    val name = exportName(context, uri)
    // Check the declared size before reading the bytes.
    val size = exportSize(context, uri)
    // The limit is 200L * 1024 * 1024 = 209,715,200 bytes, written as a Long to match the Long
    // size. An unknown size (null) skips this check and relies on the one after the read.
    if (size != null && size > 200L * 1024 * 1024) return ExportReading.Refused(tooBigText)
    val bytes = try {
        // A null stream from the resolver and any read exception both end in the unreadable
        // sentence.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } catch (oom: OutOfMemoryError) {
        // OutOfMemoryError is an Error, not an Exception, so the general catch below never sees
        // it; it gets its own branch to show the too-big sentence instead of the unreadable one.
        return ExportReading.Refused(tooBigText) // an oversized file, not a dead read
    } catch (e: Exception) {
        null
    } ?: return ExportReading.Refused(unreadableText)
    // Check again against what was actually read, for providers that declare no size.
    if (bytes.size > 200 * 1024 * 1024) return ExportReading.Refused(tooBigText)
    // Kind from the name and the first 4 KB plus the last 64 KB of content.
    val head = bytes.copyOfRange(0, min(bytes.size, 4 * 1024))
    // The tail exists only when the file exceeds 64 KB, so it never overlaps the whole file. For a
    // 100 KB (102,400 byte) file, head is bytes 0 to 4,096 and tail is bytes 36,864 to 102,400. A
    // 10 KB file gets a 4 KB head and an empty tail. An empty file gets both empty.
    val tail = if (bytes.size > 64 * 1024) bytes.copyOfRange(bytes.size - 64 * 1024, bytes.size) else ByteArray(0)
    // Detection sees the name and only the head and tail slices, while the full bytes go on to the
    // upload.
    return ExportReading.Read(name, bytes, ExportKind.detect(name, head, tail))
}

/** The URI's display name, or its last path segment when the provider gives none. */
private fun exportName(context: Context, uri: Uri): String {
    val name = try {
        // A null cursor and a null DISPLAY_NAME cell both become the empty string, which then
        // falls through to the path segment.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
        }.orEmpty()
    } catch (e: Exception) {
        ""
    }
    // lastPathSegment can be null, so the result is always a string and may be empty.
    return name.ifEmpty { uri.lastPathSegment.orEmpty() }
}

/** The URI's declared size, or null when the provider won't say or the query fails. */
private fun exportSize(context: Context, uri: Uri): Long? =
    try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }
    } catch (e: Exception) {
        null
    }

/** The sentence a failed upload shows: the hub's own trimmed message, unless
 *  the failure was `not_sent` or `timeout` or carried no message, in which
 *  case the generic not-connected sentence. */
private fun uploadSentence(failure: Exception, genericNotConnected: String): String =
    when (failure) {
        is UploadException -> {
            // These two codes show the generic not-connected sentence even when they carry a
            // message.
            val saidNothingWeCanUse =
                failure.code == "not_sent" ||
                failure.code == "timeout"
            // Trimming makes a whitespace-only message count as empty, which falls back to the
            // generic sentence.
            val said = failure.message?.trim()
            if (saidNothingWeCanUse || said.isNullOrEmpty()) genericNotConnected else said
        }
        else -> genericNotConnected
    }

/** The live heading: the read's revealed words, else the chapter's own line. */
@Composable
private fun Heading(board: MeetBoard, said: Said?, revealLanding: Int) {
    // Revealed words win. Without them a Box fallback shows its own text, and a Key fallback shows
    // the fixed people string.
    val line = revealWords(said) ?: when (val fallback = MeetAbout.line(MeetChapter.PEOPLE, board)) {
        is Said.Box -> fallback.text
        is Said.Key -> stringResource(R.string.meet_about_people)
    }
    // The haptic is keyed to the landing count, apart from the text fade.
    RevealHaptic(revealLanding)
    AnimatedContent(
        targetState = line,
        transitionSpec = { fadeIn(animationSpec = tween(200)) togetherWith fadeOut(animationSpec = tween(200)) },
        label = "people-heading",
    ) { shown -> Text(shown) }
}

/**
 * The focal span: the reading card, the people card, an empty state, or
 * nothing, cross-fading whenever the [MeetPeopleFocal] changes.
 */
@Composable
private fun Focal(focal: MeetPeopleFocal, words: MeetPeopleWords) {
    AnimatedContent(
        targetState = focal,
        transitionSpec = { fadeIn(animationSpec = tween(200)) togetherWith fadeOut(animationSpec = tween(200)) },
        label = "people-focal",
    ) { focal ->
        when (focal) {
            is MeetPeopleFocal.Reading -> MeetCardBox { ComposioLoading(width = 70.dp) }
            is MeetPeopleFocal.People -> MeetCardBox { focalPeopleCard(focal, words) }
            is MeetPeopleFocal.Empty ->
                EmptyState(glyph = Icons.Outlined.People, line = focal.line)
            // The Nothing state draws no content, but the AnimatedContent still fades out whatever
            // was shown before.
            MeetPeopleFocal.Nothing -> Unit
        }
    }
}

/** One person in the who-strip: name, an optional single-line ellipsized
 *  place, and an optional "why" line. The whole row is spoken as one phrase
 *  ([MeetPeople.spoken]). */
@Composable
internal fun PersonRow(person: MeetPerson, modifier: Modifier) {
    val spoken = MeetPeople.spoken(person)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clearAndSetSemantics { contentDescription = spoken },
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = person.name,
                color = Palette.ink,
                style = RelayType.rowTitle,
                modifier = Modifier.weight(1f),
            )
            person.place?.let { place ->
                Text(
                    text = place,
                    color = Palette.inkMid,
                    style = RelayType.meta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.widthIn(max = PLACE_MAX),
                )
            }
        }
        person.why?.let { why ->
            Text(text = why, color = Palette.inkMid, style = RelayType.meta)
        }
    }
}

/**
 * The door row: one disc per offered [MeetOffer], in order, each in an
 * equal-weight slot centered at the top.
 */
@Composable
private fun Discs(
    offers: List<MeetOffer>,
    ways: MeetPeopleWays,
    proofs: List<MeetProof>,
    now: Long,
    words: MeetPeopleWords,
    onPick: (MeetOffer) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        offers.forEach { offer ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopCenter) {
                Disc(
                    offer = offer,
                    row = ways.row(offer, now),
                    proof = MeetLife.proof(offer, proofs),
                    words = words,
                    onClick = { onPick(offer) },
                )
            }
        }
    }
}

/**
 * One door: a circular frame over a small centered label. Working shows a
 * spinner, landed a check, open the door's own mark. Only an open door takes
 * the tap cursor; the whole door is spoken as one phrase ([MeetPeople.spoken])
 * and a landed door reads as selected.
 */
@Composable
private fun Disc(
    offer: MeetOffer,
    row: MeetPeopleWays.Row,
    proof: MeetProof?,
    words: MeetPeopleWords,
    onClick: () -> Unit,
) {
    val spoken = MeetPeople.spoken(offer, row, proof, words)
    val landed = row == MeetPeopleWays.Row.LANDED
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .tapClickable("meet.people.way", kind = ControlKind.ANSWER, item = offer.id, enabled = row == MeetPeopleWays.Row.OPEN, role = Role.Button, onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = spoken
                if (landed) selected = true
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // One fixed box so neither the spinner nor the icon swap reflows the row.
        Box(
            modifier = Modifier
                .size(DISC)
                .clip(CircleShape)
                .background(Palette.surface),
            contentAlignment = Alignment.Center,
        ) {
            when (row) {
                MeetPeopleWays.Row.WORKING -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Palette.inkMid,
                    strokeWidth = 2.dp,
                )
                MeetPeopleWays.Row.LANDED -> Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    tint = Palette.ink,
                    modifier = Modifier.size(20.dp),
                )
                // An open door wears its mark: the app's glyph, the contacts
                // icon, or a file icon.
                MeetPeopleWays.Row.OPEN -> when (offer.kind) {
                    MeetOffer.Kind.CONNECT -> offer.proposal?.let { offered ->
                        ConnectorGlyph(
                            kind = MeetApps.markKey(offered),
                            title = offered.name,
                            size = 24.dp,
                        )
                    }
                    MeetOffer.Kind.CONTACTS -> Icon(
                        imageVector = Icons.Outlined.Contacts,
                        contentDescription = null,
                        tint = Palette.ink,
                        modifier = Modifier.size(22.dp),
                    )
                    else -> Icon(
                        imageVector = Icons.Outlined.Description,
                        contentDescription = null,
                        tint = Palette.ink,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
        // The door's centered label underneath.
        Text(
            text = MeetPeople.word(offer, words),
            color = if (landed) Palette.ink else Palette.inkMid,
            style = RelayType.meta.copy(fontWeight = FontWeight(500)),
            maxLines = 1,
        )
    }
}

/**
 * The line under the discs, in a slot at least 20dp tall: a fault first,
 * else the busy door's line (the contacts answer, or the sending line while
 * a file has no pending pick), else the proof line with a check.
 */
@Composable
private fun Under(
    offers: List<MeetOffer>,
    ways: MeetPeopleWays,
    proofs: List<MeetProof>,
    now: Long,
    words: MeetPeopleWords,
    offer: MeetOffer?,
    contactsLine: String?,
) {
    val fault = ways.fault(offers, now)
    // A busy id that matches none of the current offers gives a null kind, so no busy line shows.
    val busyKind = ways.busy?.let { active -> offers.firstOrNull { it.id == active } }?.kind
    val busyLine = when (busyKind) {
        MeetOffer.Kind.CONTACTS -> contactsLine
        // While the file picker is still open (a pending door exists) the line stays empty. The
        // sending line shows only after the pick has returned.
        MeetOffer.Kind.FILE -> if (offer == null) MeetPeople.sending(words) else null
        else -> null
    }
    val shownProof = MeetPeople.proof(offers, proofs)

    // The 20dp floor keeps the slot's height when no line shows, so the discs do not shift as
    // lines come and go.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A fault wins over a busy line, and a busy line wins over the proof. At most one of the
        // three shows.
        if (fault != null) {
            Text(text = fault, color = Palette.live, style = RelayType.meta, textAlign = TextAlign.Center)
        } else if (busyLine != null) {
            Text(text = busyLine, color = Palette.inkMid, style = RelayType.meta, textAlign = TextAlign.Center)
        } else if (shownProof != null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(imageVector = Icons.Outlined.Check, contentDescription = null, tint = Palette.ink, modifier = Modifier.size(12.dp))
                Text(text = shownProof.line, color = Palette.ink, style = RelayType.meta, textAlign = TextAlign.Center)
            }
        }
    }
}

/** The remembered word vocabulary, keyed on the resources and configuration
 *  so a locale change rebuilds it. */
@Composable
private fun meetPeopleWords(): MeetPeopleWords {
    val resources = LocalContext.current.resources
    val configuration = LocalConfiguration.current
    // A new Resources or Configuration, for example after a locale change, rebuilds the
    // vocabulary. Otherwise it survives recomposition.
    return remember(resources, configuration) { MeetPeopleWordsRes(resources) }
}

/** The people the read found, one row each, and how many more there are. */
@Composable
private fun focalPeopleCard(focal: MeetPeopleFocal.People, words: MeetPeopleWords) {
    focal.people.forEach { person -> PersonRow(person, Modifier) }
    if (focal.more > 0) Text(words.more(focal.more), color = Palette.inkMid, style = RelayType.meta)
}
