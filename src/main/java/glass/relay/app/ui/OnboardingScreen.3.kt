package glass.relay.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import glass.relay.bridge.onboarding.OnboardingStep

/** Horizontal inset, in dp, of every step page. */
private val LocalPageGutter = staticCompositionLocalOf { 20f }

/** Optional foot drawn under every step page's content; null draws nothing. */
private val LocalSetupFoot = staticCompositionLocalOf<(@Composable () -> Unit)?> { null }

/**
 * A scrolling step page: the optional signed-in line, the step header, the step's own panel and the
 * setup foot, if one is provided.
 */
@Composable
public fun StepPage(
    step: OnboardingStep,
    hero: Boolean = false,
    titleOverride: String? = null,
    detailOverride: String? = null,
    actionPanel: @Composable () -> Unit = {},
) {
    // Padding comes after verticalScroll, so the gutter sits inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = LocalPageGutter.current.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Drawn only when a signed-in value is provided.
        LocalSignedInAs.current?.let { SignedInAsLine(it) }
        // Overrides win over the step's keys; with neither, the title is an empty string while the
        // detail stays null and is not drawn.
        StepHeader(
            glyph = step.glyph?.let { glyphOf(it) },
            title = titleOverride ?: step.titleKey?.let { stringResource(stepString(it)) }.orEmpty(),
            detail = detailOverride ?: step.detailKey?.let { stringResource(stepString(it)) },
            emphasized = hero,
        )
        // The panel sits between the header and the foot.
        actionPanel()
        LocalSetupFoot.current?.invoke()
    }
}

/**
 * The shared header of a step page: the glyph, the large title, and the detail line, all centered.
 *
 * [emphasized] quiets the glyph toward [Palette.inkMid] and lets it breathe.
 */
@Composable
public fun StepHeader(
    glyph: ImageVector?,
    title: String,
    detail: String? = null,
    emphasized: Boolean = false,
    /** Tints the glyph with [Palette.live] instead. */
    live: Boolean = false,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A step without a glyph skips both the icon and its animation.
        glyph?.let {
            // An emphasized glyph breathes with a slow pulse, unless reduce-motion is on.
            val breathing = emphasized && !reduceMotion()
            // A still glyph gets phase 0, which leaves it fully opaque at full size.
            val phase = if (breathing) {
                // With RepeatMode.Reverse each 1400 ms leg runs one way, so a full in-and-out
                // breath takes 2800 ms.
                rememberInfiniteTransition(label = "step-breath").animateFloat(
                    initialValue = 0f, targetValue = 1f,
                    animationSpec = infiniteRepeatable(
                        tween(1400, easing = FastOutSlowInEasing), RepeatMode.Reverse,
                    ),
                    label = "step-breath-phase",
                ).value
            } else 0f
            Icon(
                it, contentDescription = null, modifier = Modifier
                    .size(67.dp)
                    .graphicsLayer {
                        // Phase runs 0 to 1 and back, so alpha eases from 1 down to 0.55 while the
                        // scale shrinks from 1 to about 0.97.
                        alpha = 1f - 0.45f * phase
                        scaleX = 1f - phase * 0.029999971f
                        // Tying scaleY to scaleX keeps the shrink uniform, so the glyph never
                        // stretches.
                        scaleY = scaleX
                    },
                // The live tint wins over the emphasized one.
                tint = if (live) Palette.live else if (emphasized) Palette.inkMid else Palette.ink,
            )
        }
        StepTitle(title)
        // The detail line, centered under the title.
        detail?.let { Text(it, color = Palette.inkMid, textAlign = TextAlign.Center, style = RelayType.body) }
    }
}
