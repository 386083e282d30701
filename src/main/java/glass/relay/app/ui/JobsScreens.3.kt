package glass.relay.app.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.jobs.DoneOutcome
import glass.relay.bridge.jobs.WorkAge
import glass.relay.bridge.jobs.WorkerCard
import glass.relay.bridge.steer.ControlKind

@Composable
fun WorkerCardView(card: WorkerCard, phrase: String, spin: Boolean, onOpen: () -> Unit) {
    // A card with no title shows the caller's phrase instead.
    val title = card.title ?: phrase
    // Given as the tap target's description, so assistive tech announces that the card opens the
    // conversation.
    val openCta = stringResource(R.string.jobs_opens_conversation)
    // Live picture of the worker, only while the card's job is running.
    val frame = rememberBrowserFrame(
        jobId = card.watchJob.takeIf { spin && card.runs },
        pollMs = 5000L,
    )
    // Order matters: clip comes before background so the fill takes the rounded shape, and
    // tapClickable sits outside padding so the whole card is the tap target. animateContentSize is
    // innermost, so the card grows smoothly when the frame appears or goes.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Palette.surface)
            .tapClickable(
                target = "session.worker_card_view",
                kind = ControlKind.GO,
                rowId = card.rowID,
                description = openCta,
                role = Role.Button,
                onClick = onOpen,
            )
            .padding(20.dp)
            .animateContentSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The live picture above the words.
        frame?.let { LiveFrame(it) }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.width(24.dp).padding(top = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // A fault outranks an Unknown phase, so a faulted card is always tinted live.
                val glyphTint = when {
                    card.isFault -> Palette.live
                    card.phase == WorkerCard.Phase.Unknown -> Palette.inkDim
                    else -> Palette.inkMid
                }
                // The glyph turns only while the worker runs.
                TurningIcon(cardGlyph(card), glyphTint, spin = spin && card.runs)
            }
            // Weight gives the text column all width left after the 24dp glyph box.
            Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.weight(1f)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    // Weighted so the age text keeps its natural width and the title gives way,
                    // wrapping to two lines and then ellipsizing.
                    Text(
                        text = title,
                        style = RelayType.rowTitle,
                        color = Palette.ink,
                        modifier = Modifier.weight(1f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Screen readers hear the spoken form of the age.
                    card.sinceMs?.let { since ->
                        val age = WorkAge.of(since, nowEvery(30_000))
                        // WorkAge.of can yield null; then no age is drawn at all.
                        if (age != null) {
                            val spoken = ageSpoken(age)
                            Text(
                                text = ageText(age),
                                style = RelayType.time,
                                color = Palette.inkDim,
                                modifier = Modifier.semantics {
                                    contentDescription = spoken
                                },
                            )
                        }
                    }
                }
                // Skipped when both are null, so no empty row adds a gap under the title.
                if (card.stateWords != null || card.line != null) {
                    Row(verticalAlignment = Alignment.Top) {
                        card.stateWords?.let { words ->
                            val fault = card.isFault
                            // Fault words use the same live tint as a faulted glyph.
                            Text(
                                text = outcomeWord(words),
                                style = RelayType.body,
                                color = if (fault) Palette.live else Palette.inkMid,
                                maxLines = 1,
                            )
                            // The separator appears only when a line follows the state words.
                            if (card.line != null) {
                                Text(
                                    text = " · ",
                                    style = RelayType.body,
                                    color = Palette.inkMid,
                                    maxLines = 1,
                                )
                            }
                        }
                        card.line?.let { line ->
                            Text(
                                text = cardLineText(line),
                                style = RelayType.body,
                                color = Palette.inkMid,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
