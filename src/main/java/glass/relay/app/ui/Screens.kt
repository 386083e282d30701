/*
 * Builds the consent and setup UI out of Compose pieces. ConsentScreen puts ConsentBody on a
 * full-screen scrolling background, and ConsentBody picks its title and accept wording from the
 * ConsentOrigin. It sends accept and decline through PillButton with tracking ids. ConsentPrompt
 * and BatteryOptimisationCard place their content inside the shared Card shell and use tracked
 * buttons that call back into the caller or into BatteryOptimisation. LiveDot shows a live or idle
 * state, and Screen is a scrolling page shell.
 */
package glass.relay.app.ui

import android.os.Build
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.TrackedOutlinedButton
import glass.relay.app.telemetry.TrackedTextButton
import glass.relay.bridge.BatteryOptimisation
import glass.relay.bridge.oem.BatteryExemptionRoute
import glass.relay.bridge.steer.ControlKind

/**
 * Defaults to the Record day wording, and leaves out the decline button unless a handler is
 * passed.
 */
@Composable
fun ConsentScreen(
    origin: ConsentOrigin = ConsentOrigin.RecordDay,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)? = null,
) {
    Box(modifier = Modifier.fillMaxSize().background(Palette.ground), contentAlignment = Alignment.Center) {
        // Padding is applied after verticalScroll, so the 48 dp top and bottom space scrolls along
        // with the content and is not fixed at the edges.
        ConsentBody(
            origin,
            onAccept,
            onDecline,
            Modifier.verticalScroll(rememberScrollState()).padding(vertical = 48.dp),
        )
    }
}

/**
 * The consent copy and its accept button swap wording by entry point (Record day or Hear); the
 * decline button is shown only when [onDecline] is given.
 */
@Composable
fun ConsentBody(
    origin: ConsentOrigin,
    onAccept: () -> Unit,
    onDecline: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so a scroll modifier passed in wraps the width fill and
    // the 24 dp side padding.
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The null contentDescription makes accessibility services skip the icon as decorative.
        Icon(Glyph.recordDayOn, contentDescription = null, modifier = Modifier.size(56.dp), tint = Palette.ink)
        // Only RecordDay selects the record-day title; every other ConsentOrigin value falls
        // through to the hear title.
        ShrinkText(
            stringResource(
                if (origin == ConsentOrigin.RecordDay) R.string.consent_record_day_title else R.string.consent_hear_title,
            ),
            RelayType.title.copy(fontWeight = FontWeight.SemiBold),
            0.7f,
            3,
            Modifier.fillMaxWidth(),
        )
        Text(
            stringResource(R.string.consent_message),
            color = Palette.inkMid,
            textAlign = TextAlign.Center,
            style = RelayType.body,
        )
        Box(Modifier.padding(top = 8.dp)) {
            // The accept wording uses the same origin test as the title, so any non-RecordDay
            // origin shows consent_allow.
            PillButton(
                stringResource(
                    if (origin == ConsentOrigin.RecordDay) R.string.consent_start_recording else R.string.consent_allow,
                ),
                true,
                true,
                onAccept,
                "common.consent_screen.consent_accept",
                ControlKind.CONSENT,
            )
        }
        // Accept and decline share ControlKind.CONSENT, so only their tracking ids tell them
        // apart.
        if (onDecline != null) {
            PillButton(
                stringResource(R.string.consent_decline),
                false,
                true,
                onDecline,
                "common.consent_screen.consent_decline",
                ControlKind.CONSENT,
                true,
            )
        }
    }
}

/**
 * A yes/no consent question in a card, with an optional explanation below the question.
 */
@Composable
fun ConsentPrompt(
    question: String,
    why: String?,
    onAnswer: (consented: Boolean) -> Unit,
    yes: String = stringResource(R.string.consent_prompt_yes),
    no: String = stringResource(R.string.consent_prompt_no),
) {
    Card {
        Text(question, color = Palette.ink, style = MaterialTheme.typography.titleMedium)
        if (why != null) {
            Spacer(Modifier.height(8.dp))
            Text(why, color = Palette.inkDim, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(16.dp))
        // Both buttons take weight 1f, so they split the row equally. No sits on the left and
        // reports false, and Yes reports true.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            TrackedOutlinedButton("common.consent_prompt.no", ControlKind.CONSENT, { onAnswer(false) }, modifier = Modifier.weight(1f)) {
                Text(no, color = Palette.ink)
            }
            TrackedOutlinedButton("common.consent_prompt.yes", ControlKind.CONSENT, { onAnswer(true) }, modifier = Modifier.weight(1f)) {
                Text(yes, color = Palette.ink)
            }
        }
    }
}

/**
 * A dot that pulses (1400 ms, fading to 0.35 and back) while live, and stays steady in the line
 * color otherwise.
 */
@Composable
fun LiveDot(live: Boolean) {
    // The transition keeps running even when not live; live only decides whether the phase is
    // used. One tween goes from alpha 1 to 0.35 in 1400 ms and then reverses, so a full
    // fade-and-return takes 2800 ms.
    val phase by rememberInfiniteTransition(label = "live").animateFloat(
        initialValue = 1f,
        targetValue = 0.35f,
        animationSpec = infiniteRepeatable(animation = tween(durationMillis = 1400), repeatMode = RepeatMode.Reverse),
        label = "pulse",
    )
    // Alpha is applied before clip and background, so the fade covers the whole coloured circle.
    Box(
        modifier = Modifier
            .size(14.dp)
            .alpha(if (live) phase else 1f)
            .clip(CircleShape)
            .background(if (live) Palette.live else Palette.line),
    )
}

/**
 * Asks for the system battery-optimisation exemption and, where the maker has its own advice,
 * shows that instruction with a link into the maker's settings. Shows nothing once the app is
 * exempt and there is no maker advice.
 */
@Composable
fun BatteryOptimisationCard() {
    val context = LocalContext.current
    // Both lookups run once, when the card enters composition. Later recompositions reuse the
    // stored results rather than checking the system again.
    val exempt = remember { BatteryOptimisation.isExempt(context) }
    val oem = remember { BatteryOptimisation.manufacturerAdvice() }
    // This gives three outcomes: not exempt shows the request button, exempt with maker advice
    // shows battery_ok plus the advice, and exempt without advice draws nothing.
    if (exempt && oem == null) return
    Card {
        Text(stringResource(R.string.battery_title), color = Palette.ink, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        // Only battery_body goes through trimIndent, which removes the indentation its lines
        // share.
        Text(
            if (exempt) stringResource(R.string.battery_ok) else stringResource(R.string.battery_body).trimIndent(),
            color = Palette.inkMid,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (!exempt) {
            // The button's wording depends on whether the exemption goes through the system list.
            val list = remember { BatteryOptimisation.exemptionRoute(context) == BatteryExemptionRoute.SystemList }
            Spacer(Modifier.height(12.dp))
            // The tracking id stays common.battery_open_list whichever of the two labels is shown.
            TrackedOutlinedButton("common.battery_open_list", ControlKind.CONSENT, { BatteryOptimisation.requestExemption(context) }, modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(if (list) R.string.battery_open_list else R.string.battery_exempt),
                    color = Palette.ink,
                )
            }
        }
        // Maker-specific advice: its instruction plus a link into the maker's settings.
        oem?.let { policy ->
            Spacer(Modifier.height(8.dp))
            Text(
                policy.instruction,
                color = Palette.inkDim,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // Unlike the other buttons here, this one is tagged ControlKind.LEAVE.
            TrackedTextButton("common.battery_oem_open", ControlKind.LEAVE, { BatteryOptimisation.openManufacturerSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                // The maker's name fills the placeholder in battery_oem_open; for example
                // "samsung" becomes "Samsung".
                Text(stringResource(R.string.battery_oem_open, deviceMaker()), color = Palette.inkDim)
            }
        }
    }
}

/**
 * The device maker's name with its first letter in upper case.
 */
private fun deviceMaker(): String = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }

/**
 * Padding is applied after verticalScroll, so the 24 dp sides and 48 dp top and bottom are part of
 * the scrolled content. Children are stacked from the top-left.
 */
@Composable
private fun Screen(content: @Composable () -> Unit) {
    Box(modifier = Modifier.fillMaxSize().background(Palette.ground), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 48.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = { content() },
        )
    }
}

/**
 * Clip and border use the same 12 dp rounded shape, so the background corners follow the outline.
 * Padding comes last, which keeps the content 16 dp inside the border.
 */
@Composable
internal fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.surface)
                .border(1.dp, Palette.line, RoundedCornerShape(12.dp))
                .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
