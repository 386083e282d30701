package glass.relay.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.app.meet.FirstConversationModel
import glass.relay.app.people.CallPlayer
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.meet.CallsMoment
import glass.relay.bridge.meet.GlassesMoment
import glass.relay.bridge.meet.MeetBoard
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetEmail
import glass.relay.bridge.meet.MeetProof
import glass.relay.bridge.meet.MeetState
import glass.relay.bridge.steer.ControlKind

// The Calls and Email surfaces: the row that plays a recorded call, the Email
// send-yourself card, and the list of recording reasons.

/**
 * A row that plays or stops a recorded call.
 *
 * While the call plays, the model holds the connection for playback; the hold is released when
 * playback stops or the row leaves the composition. The row shows the call's length, if known,
 * and a fault line when the recording could not be played.
 */
@Composable
fun MeetCallRecordingRow(
    model: FirstConversationModel,
    /** The row's label, also used as its content description. */
    line: String,
    recording: MeetProof.Recording,
) {
    val context = LocalContext.current
    val app = RelayApplication.from(context)
    val scope = rememberCoroutineScope()
    // Remembered, so recomposition keeps one player for the row.
    val player = remember { CallPlayer(app, scope) }
    // The player is remembered without keys, so a new recording passed to the same row keeps the
    // same player. Each tap hands the current recording.call to toggle.
    val playing by player.playing.collectAsState()
    val loading by player.loading.collectAsState()
    val fault by player.fault.collectAsState()
    val length = CallsMoment.length(recording.seconds)

    // Hold the connection while the call plays, give it back when it stops.
    LaunchedEffect(playing) { model.holdForPlayback(playing) }
    // Leaving the composition closes the player and releases the hold.
    DisposableEffect(Unit) {
        // The LaunchedEffect is cancelled along with the row and cannot release the hold on leave.
        // Disposal closes the player and then releases the hold itself.
        onDispose {
            player.close()
            model.holdForPlayback(false)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Read again on each recomposition, so the click label always matches whether the call is
        // playing.
        val verb = stringResource(
            if (playing) R.string.call_stop else R.string.call_play,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(50))
                .background(Palette.lift)
                .tapClickable(
                    id = "meet.calls.recording",
                    kind = ControlKind.SET,
                    // The accessible label stays the human verb.
                    label = verb,
                    role = Role.Button,
                    onClick = { player.toggle(recording.call) },
                )
                .semantics(mergeDescendants = false) {
                    // The row speaks the line as its label and the length as its state. The icon,
                    // label and length children clear their own semantics, so nothing is read
                    // twice. With no known length the state is left empty.
                    contentDescription = line
                    stateDescription = length.orEmpty()
                }
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 20dp slot, wider than both the 16dp spinner and the 18dp icon, so swapping
            // them while loading never shifts the label sideways.
            Box(
                modifier = Modifier.width(20.dp).clearAndSetSemantics { },
                contentAlignment = Alignment.Center,
            ) {
                if (loading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Palette.ink,
                        strokeWidth = 2.dp,
                    )
                } else {
                    Icon(
                        if (playing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Palette.ink,
                    )
                }
            }
            // Takes the remaining width, ellipsized to one line.
            Text(
                line,
                modifier = Modifier.weight(1f).clearAndSetSemantics { },
                color = Palette.ink,
                style = RelayType.body.copy(fontWeight = FontWeight.Medium),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The row's 12dp spacing applies on both sides of this spacer too, so the label and
            // the length sit 12 + 8 + 12 = 32dp apart.
            Spacer(Modifier.width(8.dp))
            length?.let {
                Text(
                    it,
                    modifier = Modifier.clearAndSetSemantics { },
                    style = RelayType.figures(RelayType.meta),
                    color = Palette.inkMid,
                )
            }
        }
        // The recording could not be played; the tap is still there to try again.
        fault?.let {
            // fault holds a string resource id, shown centred under the row in the live colour.
            Text(
                stringResource(it),
                modifier = Modifier.fillMaxWidth(),
                color = Palette.live,
                style = RelayType.meta,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * The send-yourself card. Its state comes from [MeetEmail.phase]:
 *
 *  - Offer: the address and one Send pill.
 *  - Working: the chapter's activity lines, or a sending pill while there are none.
 *  - Proven: a check and the proven line.
 */
@Composable internal fun MeetEmailCard(model: FirstConversationModel, board: MeetBoard) {
    val snapshot by model.email.collectAsState()
    // The latest proof item of the EMAIL chapter, or null before there is one. It supplies both
    // the proven line and the recipient.
    val chapterProof = board.proofItems[MeetChapter.EMAIL]?.lastOrNull()
    // Only the EMAIL chapter in its WORKING phase counts as working. A null board state counts as
    // not working.
    val working = board.state?.chapter == MeetChapter.EMAIL &&
        board.state?.phase == MeetState.Phase.WORKING
    val phase = MeetEmail.phase(snapshot.sent, working, chapterProof?.line)
    // The address row appears only when MeetEmail.address returns one from the account email and
    // the proof's recipient.
    MeetCardBox {
        // Which inbox gets the message.
        MeetEmail.address(model.accountEmail(), chapterProof?.emailTo)?.let { address ->
            MeetRow(Icons.Outlined.Email, address)
        }
        when (phase) {
            // The send hasn't happened, and the button is how it happens.
            MeetEmail.Phase.Offer -> {
                val send = stringResource(R.string.meet_email_me)
                MeetPill(
                    send, true, id = "meet.email.send", kind = ControlKind.SEND,
                    onClick = model::emailMe,
                )
            }

            // While sending: the chapter's activity lines, or a sending pill if there are none yet.
            MeetEmail.Phase.Working -> {
                // A chapter with no entry in activities counts as having no lines, which shows the
                // sending pill.
                val lines = board.activities[MeetChapter.EMAIL].orEmpty()
                if (lines.isNotEmpty()) {
                    MeetActivityFeed(lines, Modifier.fillMaxWidth())
                } else {
                    SendingPill()
                }
            }

            // Sent: a check and the proven line.
            is MeetEmail.Phase.Proven -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With Top alignment, the 2dp top padding nudges the check down toward the first
                // line of a text that may wrap.
                Icon(
                    Icons.Outlined.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).padding(top = 2.dp),
                    tint = Palette.ink,
                )
                Text(
                    phase.line,
                    color = Palette.ink,
                    style = RelayType.body,
                )
            }
        }
    }
}

/**
 * A status pill with no click action. Its content semantics are replaced by the label, so the
 * spinner is not announced and the whole pill reads as one label.
 */
@Composable private fun SendingPill() {
    val label = stringResource(R.string.meet_email_sending)
    val stateSemantics = Modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
        .clip(RoundedCornerShape(50))
        .background(Palette.ink)
        .clearAndSetSemantics { contentDescription = label }
        .padding(horizontal = 16.dp)
    Row(
        stateSemantics,
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Palette.ground,
            strokeWidth = 2.dp,
        )
        Text(
            label,
            color = Palette.ground,
            style = RelayType.button,
            maxLines = 1,
        )
    }
}

/** The recording reasons, one per line, as a bulleted list. */
@Composable
fun MeetRecordReasons() {
    // Map each reason key to its string.
    val labels = GlassesMoment.RECORD_REASON_KEYS.map { key ->
        stringResource(
            when (key) {
                "meet_record_reason_meetings" -> R.string.meet_record_reason_meetings
                "meet_record_reason_promises" -> R.string.meet_record_reason_promises
                else -> R.string.meet_record_reason_ask
            },
        )
    }
    // Keys other than the two matched above fall back to the ask reason, so labels always has one
    // entry per key. The description joins them; three labels A, B and C read as "A. B. C".
    Column(
        Modifier
            .fillMaxWidth()
            // The rows read as one list, not separate announcements.
            .clearAndSetSemantics { contentDescription = labels.joinToString(". ") },
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (reason in labels) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                // A 4dp round dot serves as the bullet. It is announced with nothing, since the
                // column has cleared and replaced its children's semantics.
                Box(
                    modifier = Modifier
                        .size(4.dp)
                        .clip(CircleShape)
                        .background(Palette.inkDim),
                )
                Text(
                    reason,
                    style = RelayType.meta,
                    color = Palette.inkMid,
                )
            }
        }
    }
}
