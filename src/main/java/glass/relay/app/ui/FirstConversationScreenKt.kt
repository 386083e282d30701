/*
 * Renders the top stage of a meeting screen by mapping the MeetStage value, plus whether a browser
 * frame or landed bitmap exists, onto one of four bodies. The chosen body sets both an animated
 * container height and the key of a crossfade, so a stage change resizes over 300 ms while
 * contents fade over 200 ms. The voice mark doubles as the fallback whenever a frame or photo is
 * expected but not yet present.
 */
package glass.relay.app.ui

import android.graphics.Bitmap
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.meet.MeetStage
import glass.relay.bridge.voice.VoiceHalo
import kotlin.math.ceil
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import glass.relay.bridge.meet.MeetChapter

// Shows the meeting stage: a live browser frame, a call icon, a landed
// photo or the voice mark, crossfading between them.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun Stage(stage: MeetStage, flag: Boolean, landed: Bitmap?) {
    // The safe cast gives null for every non-Computer stage, so rememberBrowserFrame still runs on
    // every composition, with a null job outside Computer, keeping the composable call order
    // stable across stage changes.
    val computer = stage as? MeetStage.Computer
    val frame = rememberBrowserFrame(computer?.job, 1000L)
    // Which body to show: the live frame once one has arrived, the
    // still once it has arrived, otherwise the mark both share.
    val shown = when (stage) {
        is MeetStage.Computer -> if (frame != null) Shown.Frame else Shown.Mark
        // Call needs no content to arrive, so it is the only stage that never falls back to the
        // mark.
        MeetStage.Call -> Shown.Call
        MeetStage.Media -> if (landed != null) Shown.Media else Shown.Mark
        MeetStage.Mark -> Shown.Mark
    }
    // The mark is smaller on short screens.
    val config = LocalConfiguration.current
    // For example, a 640 dp tall screen gets 64 and an 800 dp one gets 84; exactly 700 counts as
    // tall.
    val face = if (config.screenHeightDp < 700) 64 else 84
    // Rounding up means a fractional halo width such as 101.2 becomes 102 dp, so the stage is
    // never a fraction narrower than the halo.
    val ideal = ceil(VoiceHalo.widestSphere(face.toDouble())).toInt()
    // Going from the mark to a frame, the height moves from ideal to 236 dp over 300 ms, longer
    // than the 200 ms fade.
    val stageH by animateDpAsState(
        // Frame and media get a fixed height; otherwise the stage fits the
        // widest sphere the halo can draw around the mark.
        targetValue = (if (shown == Shown.Frame || shown == Shown.Media) 236 else ideal).dp,
        animationSpec = tween(300),
        label = "stage",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(stageH),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on the Shown value rather than the stage, so moving between two stages that both
        // resolve to the mark, such as Media without a photo and Mark, causes no fade.
        Crossfade(shown, label = "stage", animationSpec = tween(200)) { what ->
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                when (what) {
                    Shown.Frame -> {
                        // While fading out, Crossfade can still draw the Frame body after frame
                        // has turned null, and this check leaves it empty then.
                        if (frame != null) {
                            JobFrameCard(
                                frame,
                                // Falls back to a generic label when the stage has no caption.
                                stage.caption?.let { meetSaid(it) }
                                    ?: stringResource(R.string.meet_stage_live),
                                true,
                            )
                        }
                    }
                    Shown.Call -> {
                        // Read here because stringResource is composable and cannot be called
                        // inside the semantics lambda.
                        val onACall = stringResource(R.string.meet_on_a_call)
                        // The circle carries the description; the icon is decorative.
                        Box(
                            Modifier
                                .size(112.dp)
                                .clip(CircleShape)
                                .background(Palette.surface)
                                .semantics { contentDescription = onACall },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Outlined.Call,
                                null,
                                Modifier.size(40.dp),
                                Palette.ink,
                            )
                        }
                    }
                    Shown.Media -> {
                        val media = landed
                        if (media != null) {
                            val what2 = stringResource(R.string.meet_glasses_took)
                            BoxWithConstraints(
                                Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center,
                            ) {
                                StageMedia(media, what2)
                            }
                        }
                    }
                    // The halo comes first so the face mark draws above it, and clearing the
                    // mark's semantics keeps it out of accessibility entirely.
                    Shown.Mark -> Box(Modifier, contentAlignment = Alignment.Center) {
                        VoiceHaloView(HaloSource.VOICE, face.dp)
                        FaceMark(
                            Modifier
                                .width(face.dp)
                                .clearAndSetSemantics {},
                        )
                    }
                }
            }
        }
    }
}

/*
 * Private helpers that read the current value of Compose state holders (a chapter-to-string map,
 * two strings and a Dp) and write a string into mutable state.
 */

private fun chapterTitles(state: State<Map<MeetChapter, String>>): Map<MeetChapter, String> {
    return state.value
}

private fun firstLine(state: State<String>): String {
    return state.value
}

private fun secondLine(state: State<String>): String {
    return state.value
}

private fun assignText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun dpValue(state: State<Dp>): Float {
    // Unwraps the Dp twice: first the held Dp, then its raw Float, so callers get a unitless
    // number.
    return state.value.value
}
