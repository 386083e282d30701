package glass.relay.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.meet.MeetActivity
import glass.relay.bridge.meet.MeetOpportunity
import glass.relay.bridge.meet.TimeBackMoment

/**
 * The opportunity card: the shown headline over the animated said and act
 * lines. When the phase turns [TimeBackMoment.Phase.Kept] a single confirm
 * haptic fires on API 30 and above.
 */
@Composable
private fun OpportunityCard(
    model: FirstConversationModel,
    opportunity: MeetOpportunity,
    phase: TimeBackMoment.Phase,
    hasNext: Boolean,
    doing: List<MeetActivity>,
) {
    val view = LocalView.current
    val kept = phase is TimeBackMoment.Phase.Kept
    // Remembered per opportunity: the haptic fires only when the phase turns
    // kept while the card is shown, not when the card first appears kept.
    val felt = remember(opportunity.id) { mutableStateOf(kept) }
    // Keyed on the kept flag, so this reruns only when kept flips, not on every phase change.
    LaunchedEffect(kept) {
        // CONFIRM exists only from API 30, so older devices get no haptic. Checking felt skips the
        // card that was already kept when it first appeared.
        if (kept && !felt.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        }
        // Set after the check, so a turn back out of kept clears it and the next turn into kept
        // fires again.
        felt.value = kept
    }

    MeetCardBox {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                // The card grows smoothly as lines appear or go.
                .animateContentSize(animationSpec = tween(200)),
        ) {
            opportunity.shown.above?.let { above ->
                Text(
                    text = above,
                    modifier = Modifier.padding(bottom = 8.dp),
                    style = RelayType.body,
                    color = Palette.inkMid,
                )
            }
            // Marked as a heading so screen readers can jump to it. It is not merged with the
            // lines around it.
            Text(
                text = opportunity.shown.headline,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                style = RelayType.headline,
                color = Palette.ink,
            )
            // The crossfade runs only when saidKey gives a new key, not on every new phase value.
            // A phase with no said line leaves this slot empty.
            AnimatedContent(
                targetState = phase,
                modifier = Modifier.padding(top = 8.dp),
                transitionSpec = {
                    fadeIn(animationSpec = tween(200)) togetherWith
                        fadeOut(animationSpec = tween(200))
                },
                label = "said",
                contentKey = ::saidKey,
            ) { current ->
                current.saidLine?.let { saidLine ->
                    Text(
                        text = "\u201C$saidLine\u201D",
                        style = RelayType.status,
                        color = Palette.beloved,
                    )
                }
            }
            // A separate slot keyed by actKey, so the act line can stay put while the said line
            // changes, and the other way round.
            AnimatedContent(
                targetState = phase,
                modifier = Modifier.padding(top = 24.dp),
                transitionSpec = {
                    fadeIn(animationSpec = tween(200)) togetherWith
                        fadeOut(animationSpec = tween(200))
                },
                label = "act",
                contentKey = ::actKey,
            ) { current ->
                when {
                    // The bars flow is collected only while the kept outcome is shown.
                    current is TimeBackMoment.Phase.Kept ->
                        OpportunityOutcome(
                            phase = current,
                            bars = model.bars.collectAsState().value,
                            hasNext = hasNext,
                        )
                    current is TimeBackMoment.Phase.Armed ->
                        Text(
                            text = stringResource(R.string.first_conversation_armed_hold_line),
                            style = RelayType.status,
                            color = Palette.inkMid,
                        )
                    else -> {
                        // Every phase that is neither kept nor armed shows the held line with the
                        // remaining actions for this opportunity.
                        Text(
                            text = stringResource(R.string.first_conversation_held_line),
                            style = RelayType.status,
                            color = Palette.inkMid,
                        )
                        MeetRemainingActionDock(
                            model = model,
                            doing = doing,
                            currentOpportunityId = opportunity.id,
                        )
                    }
                }
            }
        }
    }
}
