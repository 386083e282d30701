/*
 * Shows the pinned live card and lets the user copy a handoff value. PinnedLiveCard feeds status,
 * value and active into a remembered Pinned.LiveCard and animates between the content for the
 * state it reports. In the handoff state it shows HandoffCard, which puts the value on the system
 * clipboard, shows a confirmation on its button for 1.6 seconds and reports the copy through
 * onCopied. ShrinkText fits the value by laying it out again at smaller font scales until it no
 * longer overflows.
 */
package glass.relay.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.shell.Pinned
import glass.relay.bridge.steer.ControlKind
import kotlinx.coroutines.delay
import kotlin.math.max

/**
 * Card keyed by the [Pinned.Live] state a [Pinned.LiveCard] derives: the
 * handoff value, the [importLine] or the [noticeLine]. Content changes fade,
 * and entering content also slides in from below.
 */
@Composable
fun PinnedLiveCard(
    value: Pinned.Value?,
    status: String?,
    active: Boolean,
    importLine: @Composable () -> Unit,
    onCopied: (Pinned.Value) -> Unit,
    noticeLine: @Composable () -> Unit = importLine,
) {
    // Kept across recompositions, so every update call acts on the same LiveCard instance.
    val card = remember { Pinned.LiveCard() }
    // Runs again only when status, the value's string or active change, so a new Value object
    // holding the same string does not call update; showing is read right after update so it
    // reflects these inputs.
    val live = remember(status, value?.value, active) {
        card.update(status, value?.value, active, false)
        card.showing
    }
    // slideInVertically takes its offset in pixels, so 8dp is converted here; a positive offset
    // means entering content starts 8dp below its final place.
    val slide = with(LocalDensity.current) { 8.dp.roundToPx() }
    // The content key includes the value string only in the Handoff state, so a new handoff value
    // animates in again, while value changes during Copying or Notice keep the same content and do
    // not animate.
    AnimatedContent(
        targetState = live to value,
        transitionSpec = {
            (fadeIn(tween(200, easing = EaseOut)) +
                slideInVertically(tween(200, easing = EaseOut)) { slide }) togetherWith
                fadeOut(tween(200, easing = EaseOut))
        },
        contentKey = { (live, v) -> live to (v?.value?.takeIf { live == Pinned.Live.Handoff }) },
        label = "pinned",
    ) { (live, v) ->
        when (live) {
            // In the Handoff state a null value shows nothing.
            Pinned.Live.Handoff -> v?.let { HandoffCard(it, onCopied = { onCopied(it) }) }
            Pinned.Live.Copying -> importLine()
            Pinned.Live.Notice -> noticeLine()
            // Ride and a null state show no content at all.
            Pinned.Live.Ride, null -> Unit
        }
    }
}

@Composable
private fun HandoffCard(value: Pinned.Value, onCopied: () -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    // Resets to false whenever the value string changes, so a new value never starts out as
    // copied.
    var copied by remember(value.value) { mutableStateOf(false) }
    // Counts copies so that each copy restarts the effect below; a new copy cancels the pending
    // reset, so the confirmation lasts 1.6 seconds after the last tap, not the first.
    var copyTurn by remember { mutableIntStateOf(0) }
    LaunchedEffect(copyTurn) {
        // The first composition runs with turn 0, before any copy, so there is nothing to reset
        // yet.
        if (copyTurn == 0) return@LaunchedEffect
        delay(1_600)
        copied = false
    }
    val copy = stringResource(R.string.pinned_copy)
    val copiedWord = stringResource(R.string.pinned_copied)
    val onCopy = remember(context, value, view, onCopied) {
        {
            // With no label the clip is labeled with an empty string; if the clipboard service is
            // null nothing is copied, but the steps below still run.
            context.getSystemService(ClipboardManager::class.java)
                ?.setPrimaryClip(ClipData.newPlainText(value.label.orEmpty(), value.value))
            copied = true
            copyTurn += 1
            // CONFIRM is only available from API 30, so older devices get VIRTUAL_KEY feedback
            // instead.
            view.performHapticFeedback(
                if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
                else HapticFeedbackConstants.VIRTUAL_KEY,
            )
            // Called after the clipboard, the copied state and the haptic feedback, so the caller
            // is told only once those have been set.
            onCopied()
        }
    }
    Column(
        modifier =
        Modifier
            .fillMaxWidth()
            .background(Palette.surface, RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null label leaves out the caption, and the value moves up under the card's 12dp
        // spacing.
        value.label?.let {
            Text(
                it,
                style = RelayType.meta,
                color = Palette.inkMid,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The handoff value can be selected with a long press.
        SelectionContainer(Modifier.fillMaxWidth()) {
            // Long values shrink down to 60% of the headline size before they ellipsize.
            ShrinkText(
                text = value.value,
                style = RelayType.headline,
                minScale = 0.6f,
                maxLines = 2,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The whole pill is the tap target, at least 44dp tall, and it reports the value itself as
        // its state description for accessibility.
        Row(
            modifier =
            Modifier.heightIn(min = 44.dp)
                .clip(CircleShape)
                .background(Palette.ground)
                .tapClickable(
                    id = "home.handoff.copy",
                    kind = ControlKind.SET,
                    role = Role.Button,
                    onClick = onCopy,
                )
                .semantics { stateDescription = value.value }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // No content description, because the text next to the icon already gives the button
            // its label.
            Icon(
                imageVector = if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                contentDescription = null,
                tint = Palette.ink,
                modifier = Modifier.size(18.dp),
            )
            // Shows the copied word while copied is true, then the copy word again after the
            // reset.
            Text(
                if (copied) copiedWord else copy,
                style = RelayType.body.copy(fontWeight = FontWeight(500)),
                color = Palette.ink,
            )
        }
    }
}

/**
 * Text that shrinks its font size in steps of 5% while it overflows, down to
 * [minScale]; once at that scale it ellipsizes instead of clipping.
 */
@Composable
fun ShrinkText(
    text: String,
    style: TextStyle,
    minScale: Float,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Center,
) {
    // Starts again at full size when the text or style change; otherwise the scale only ever goes
    // down, so the text does not grow back if more room appears later.
    var scale by remember(text, style) { mutableFloatStateOf(1f) }
    // Each line of text is placed from the top start of the box, while textAlign still centers it
    // within the full width.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Each layout that overflows lowers the scale by 0.05, which composes and lays out the
        // text again. With minScale 0.6 this takes about eight passes, and max pins the last step
        // to exactly 0.6. Until then overflow is clipped; only at minScale does the text
        // ellipsize.
        Text(
            text = text,
            style =
            style.copy(fontSize = style.fontSize * scale),
            color = Palette.ink,
            textAlign = textAlign,
            maxLines = maxLines,
            overflow = if (scale <= minScale) TextOverflow.Ellipsis else TextOverflow.Clip,
            modifier = Modifier.fillMaxWidth(),
            onTextLayout = { result ->
                if (result.hasVisualOverflow && scale > minScale) scale = max(minScale, scale - 0.05f)
            },
        )
    }
}
