/*
 * Draws one tour clip inside a phone-shaped frame: the poster image is always drawn, and the
 * clip's video is laid over it whenever playback is not on its poster. A tap on the frame, or the
 * accessibility click action, advances playback through TourPlayback.tapped, while video callbacks
 * write progress and move playback on when the clip ends or fails. All state lives in the playback
 * and progress holders passed in, so the caller sees every change.
 */
package glass.relay.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.app.telemetry.Taps
import glass.relay.app.telemetry.tapClickable
import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.onboarding.TourClip
import glass.relay.bridge.onboarding.TourPlayback
import glass.relay.bridge.steer.ControlKind

internal class TourStageClipContent(
    private val clip: TourClip,
    private val playback: MutableState<TourPlayback>,
    private val context: Context,
    private val appearance: TourClip.Appearance,
    private val progress: MutableDoubleState,
) {
    /**
     * Declared as an extension on BoxWithConstraintsScope, so it can be called only inside a
     * BoxWithConstraints.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        val a11y = stringResource(lineString(clip))
        val tap = stringResource(R.string.setup_tour_next)
        val corners = RoundedCornerShape(20.dp)
        // Height leads and width follows at 0.46126762 of it, so a frame 800 px tall is about 369
        // px wide; clipping before the background keeps the surface color inside the rounded
        // corners.
        val frame =
            Modifier.fillMaxHeight()
                .aspectRatio(0.46126762f, matchHeightConstraintsFirst = true)
                .clip(corners)
                .background(Palette.surface)
        val interactionSource = remember { MutableInteractionSource() }
        // Remembered per playback holder, and it reads playback.value only when tapped, so it
        // always advances from the current state.
        val onTap = remember(playback) { { playback.value = playback.value.tapped() } }
        // indication is null, so a tap on the frame shows no visual feedback.
        val onTapRow =
            frame.tapClickable(
                "onboarding.tour_stage",
                ControlKind.SET,
                interactionSource = interactionSource,
                indication = null,
                onClick = onTap,
            )
        val tapRow =
            onTapRow.semantics(mergeDescendants = true) {
                contentDescription = a11y
                // On the last clip no click action is offered to accessibility services, though
                // the visible tap handler still calls tapped.
                if (!playback.value.isLast) {
                    onClick(label = tap) {
                        Taps.leaf("onboarding.tour_stage.a11y", AppEventTapStyle.Plain) {
                            playback.value = playback.value.tapped()
                        }
                        // Returning true reports the action as handled.
                        true
                    }
                }
            }
        // The 6 dp inset lets the frame's surface color show as a border around the phone content.
        val startPadding = tapRow.padding(6.dp)
        Box(Modifier.then(startPadding), contentAlignment = Alignment.TopStart) {
            val phone = Modifier.fillMaxSize().clip(RoundedCornerShape(14.dp))
            // Drawn before the video, so the video, when present, is drawn on top of it.
            TourPoster(TourAssets.path(context, clip, appearance, "jpg"), phone)
            if (!playback.value.showsPoster) {
                val video = TourAssets.path(context, clip, appearance, "mp4")
                TourVideo(
                    path = video,
                    playing = playback.value.playing,
                    onProgress = { done -> progress.doubleValue = done },
                    onEnded = { playback.value = playback.value.clipEnded() },
                    onFailed = { playback.value = playback.value.clipFailed() },
                    modifier = phone,
                )
            }
        }
    }
}
