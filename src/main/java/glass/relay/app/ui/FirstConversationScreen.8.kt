/*
 * Draws the text composer and the footer controls of a conversation flow. Composer keeps the draft
 * text in remembered state and passes it to its caller only while neither done nor awaitingProceed
 * is set. Foot chooses what sits under the conversation. Once done is true it shows a single
 * finishing pill and nothing else. Otherwise it cross-fades one slot between the MeetFoot states
 * Empty, Proceed and Decline, each wired to its own callback and tap tag.
 */
package glass.relay.app.ui

import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.Taps
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.meet.MeetFoot
import glass.relay.bridge.steer.ControlKind

/**
 * done and awaitingProceed both close submission: if either is true, the submit lambda does
 * nothing and no tap is logged.
 */
@Composable
private fun Composer(
    done: Boolean,
    awaitingProceed: Boolean,
    onSubmit: (text: String) -> Unit,
) {
    // The draft lives in remember, so it survives recomposition but starts empty again whenever
    // Composer re-enters the composition.
    var composerText by remember { mutableStateOf("") }
    // Hands on the trimmed text and clears the field, unless submitting is shut.
    val submit = {
        if (!done && !awaitingProceed) {
            // This is reached only when submission is open, so one "meet.composer" tap is logged
            // per accepted submit, before the callback runs.
            Taps.submitted("meet.composer")
            // Blank text is not filtered, so a field holding only spaces reaches onSubmit as an
            // empty string.
            onSubmit(composerText.trim())
            composerText = ""
        }
    }
}

/**
 * The done flag overrides foot: while it is set, the MeetFoot value is ignored entirely.
 */
@Composable
private fun Foot(
    done: Boolean,
    foot: MeetFoot,
    onProceed: () -> Unit,
    onDecline: () -> Unit,
    onDone: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (done) {
            // The finishing pill reports to onDone under ControlKind.GO, while the in-progress
            // controls below use ControlKind.ANSWER.
            MeetPill(
                text = stringResource(R.string.meet_done),
                primary = true,
                modifier = Modifier.padding(top = 8.dp),
                onClick = onDone,
                tag = "meet.done",
                kind = ControlKind.GO,
            )
            // return@Column leaves only the Column lambda, so the animated slot below is never
            // composed while done is true.
            return@Column
        }
        // Primary foot slot, cross-faded between states; Empty still reserves
        // the slot's 52dp height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The content swaps whenever foot changes by equality. The incoming state fades in
            // over 300ms while sliding up from 8px below its place. The outgoing state fades out
            // over 200ms at the same time, so the old content is gone 100ms before the new one is
            // fully shown.
            androidx.compose.animation.AnimatedContent(
                targetState = foot,
                transitionSpec = {
                    androidx.compose.animation.fadeIn(androidx.compose.animation.core.tween(300)) +
                        androidx.compose.animation.slideInVertically(
                            androidx.compose.animation.core.tween(300),
                        ) { 8 } togetherWith
                        androidx.compose.animation.fadeOut(androidx.compose.animation.core.tween(200))
                },
                label = "foot",
            ) { f ->
                when (f) {
                    MeetFoot.Empty -> Spacer(Modifier.fillMaxWidth().height(52.dp))
                    is MeetFoot.Proceed -> {
                        // Proceed may carry a line above its pill, given directly or by key.
                        Column(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            (f.line ?: f.lineKey?.let { stringResource(footString(it)) })
                                ?.let { line ->
                                    Text(
                                        line,
                                        style = RelayType.body,
                                        color = Palette.inkMid,
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                            // A direct line takes precedence over lineKey, and with neither only
                            // this pill shows. The Decline branch below instead makes its own text
                            // the tap target. Its padding comes after tapClickable, so the 12dp
                            // vertical padding counts as touch area, and the target is at least
                            // 44dp tall.
                            MeetPill(
                                stringResource(R.string.meet_continue),
                                primary = true,
                                onClick = onProceed,
                                tag = "meet.continue",
                                kind = ControlKind.ANSWER,
                            )
                        }
                    }
                    is MeetFoot.Decline -> Text(
                        stringResource(footString(f.labelKey)),
                        style = RelayType.body,
                        color = Palette.inkMid,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .tapClickable(
                                "meet.decline",
                                ControlKind.ANSWER,
                                role = Role.Button,
                                onClick = onDecline,
                            )
                            .padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
}
