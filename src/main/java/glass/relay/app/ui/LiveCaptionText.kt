package glass.relay.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.meet.MeetCaption
import glass.relay.bridge.voice.CaptionLines
import glass.relay.bridge.voice.LineBreak
import glass.relay.bridge.voice.LiveCaption
import kotlinx.coroutines.delay

/**
 * A caption that shows a spoken line word by word, at most two lines tall.
 *
 * When there is no line to show, [fallback] is drawn still instead.
 */
@Composable
fun LiveCaptionText(
    line: ConversationLine?,
    voice: Boolean,
    linger: Double? = 3.0,
    fallback: String? = null,
    style: TextStyle,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered without keys, so it is read once for the life of this composable.
    val reduceMotion = remember { TourAssets.reducesMotion(context) }
    // Also the key of the frame loop, so the loop starts once and is never restarted by a new
    // line.
    val caption = remember { LiveCaption() }

    // Read fresh inside the frame loop, so a new line needs no restart.
    val latest = rememberUpdatedState(line)
    val lingerFor = rememberUpdatedState(linger)
    val heard = rememberUpdatedState(voice)

    // Real time, in seconds.
    val now = remember { mutableDoubleStateOf(clock()) }

    // Feeds the caption every frame while it is busy, and polls slowly while it is at rest.
    LaunchedEffect(caption) {
        while (true) {
            val at = clock()
            feed(caption, latest.value, heard.value, lingerFor.value, at)
            now.doubleValue = at
            if (caption.busy(at)) {
                // Waits for the next frame and then another 16 ms, so the caption advances at most
                // about once per frame while it is busy.
                withFrameNanos { }
                delay(FRAME_MS)
            } else {
                delay(IDLE_MS)
            }
        }
    }

    // Caches up to 64 measurements, since every word is measured again on each recomposition.
    val measurer = rememberTextMeasurer(64)
    val density = LocalDensity.current
    // One line's height is 1.3 × the font size plus LINE_SPACING, as in Drawn. A 20 sp font gives a
    // 31 sp line, and the box holds two lines.
    val spacing = with(density) {
        (style.fontSize.value * 1.3f + LINE_SPACING).sp.toDp()
    }

    val ink = Palette.ink
    val recessed = Palette.inkMid

    BoxWithConstraints(
        modifier.fillMaxWidth().height(spacing * 2),
    ) {
        // Measured width less a 4 dp margin. StillCaption subtracts the same margin.
        val width = with(density) { maxWidth.toPx() - 4.dp.toPx() }
        // Width of every word of the caption, in pixels.
        val widths = caption.words.map { measureWidth(measurer, style, it) }
        fun wordGap() = measureWidth(measurer, style, " ")
        val space = wordGap()
        // A page is laid out only when there is room and the caption is visible; a fragment is not shown.
        val page = (if (width > 0f && caption.visibility(now.doubleValue) > 0.0) {
            caption.page(now.doubleValue, widths, space, width)
        } else null)?.takeUnless {
            // Page words are indices into caption.words. A page that reads as a fragment is
            // dropped, so the still fallback shows in its place.
            MeetCaption.isFragment(it.words.joinToString(" ") { index -> caption.words[index] })
        }

        // The key changes only when a different line is shown, so the crossfade runs between lines.
        val towards = if (page != null) (caption.item ?: "") + ":" + page.words.first
                      else "still:" + (fallback ?: "")

        AnimatedContent(
            targetState = towards,
            contentAlignment = Alignment.TopCenter,
            label = "live-caption",
            transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(300)) },
        ) { key ->
            // Only the current target is drawn; the outgoing child draws nothing.
            if (key == towards) {
            if (page != null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clearAndSetSemantics { contentDescription = caption.text(now.doubleValue) },
                ) {
                    Drawn(
                        composeCaption(page, caption, now.doubleValue, reduceMotion, recessed = true, ink, recessed),
                        style,
                    )
                    // Drawn over the recessed layer because a Box stacks its children in order.
                    // Both use Drawn, so each word sits at the same spot in both layers.
                    Drawn(
                        composeCaption(page, caption, now.doubleValue, reduceMotion, recessed = false, ink, recessed),
                        style,
                    )
                }
            } else if (!fallback.isNullOrEmpty() && !MeetCaption.isFragment(fallback)) {
                // Shown only when it is non-empty and not a fragment. Otherwise nothing is drawn.
                Drawn(
                    stillCaptionText(
                        fallback,
                        width = width,
                        space = space,
                        widthOf = { s -> measureWidth(measurer, style, s) },
                        recessed = recessed,
                    ),
                    style,
                )
            }
            }
        }
    }
}

/** One drawn appearance of a caption — shared, so the two layers break exactly where one does. */
@Composable
internal fun Drawn(
    text: AnnotatedString,
    style: TextStyle,
) {
    // Line height is 1.3 × the font size plus LINE_SPACING. A 20 sp font gives 31 sp.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        maxLines = 2,
        style = style.copy(
            lineHeight = (style.fontSize.value * 1.3f + LINE_SPACING).sp,
        ),
    )
}

/*
    One layer of the page: the base layer in the faded ink, the upper one in full ink weighted by
    each word's emphasis. Both fade with the caption's visibility.
*/
private fun composeCaption(
    page: LiveCaption.Page,
    caption: LiveCaption,
    now: Double,
    reduceMotion: Boolean,
    recessed: Boolean,
    ink: Color,
    faded: Color,
): AnnotatedString {
    val settled = caption.visibility(now).toFloat()
    return buildAnnotatedString {
        page.lines.forEachIndexed { row, words ->
            if (row > 0) append("\n")
            for (index in words) {
                // Indices within a row are compared to the row's first index, so only the first
                // word of a row gets no leading space.
                if (index > words.first) append(" ")
                // Word opacity is scaled by the whole caption's visibility. For example, 0.5 × 0.8
                // gives 0.4.
                val opacity = caption.opacity(index, now, reduceMotion).toFloat() * settled
                val rise = if (recessed) 1f else caption.emphasis(index, now).toFloat()
                // The recessed layer ignores emphasis. For example, ink alpha 1.0, opacity 0.4 and
                // emphasis 0.5 give alpha 0.2.
                val body = if (recessed) (faded.alpha * opacity) else (ink.alpha * opacity * rise)
                val color = (if (recessed) faded else ink).copy(alpha = body)
                val styleIndex = pushStyle(SpanStyle(color = color))
                // The finally keeps push and pop paired even if the word lookup throws.
                try {
                    append(caption.word(index, now))
                } finally {
                    pop(styleIndex)
                }
            }
        }
    }
}

/** A finished line, drawn still and broken into balanced lines. */
@Composable
fun StillCaption(line: String, style: TextStyle, modifier: Modifier = Modifier) {
    val measurer = rememberTextMeasurer(64)
    val density = LocalDensity.current
    val faded = Palette.inkMid

    BoxWithConstraints(modifier) {
        val width = constraints.maxWidth - with(density) { 4.dp.toPx() }
        val space = measureWidth(measurer, style, " ")
        Text(
            text = stillCaptionText(
                line = line,
                width = width,
                space = space,
                widthOf = { s -> measureWidth(measurer, style, s) },
                recessed = faded,
            ),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = style,
        )
    }
}

private fun stillCaptionText(
    line: String,
    width: Float,
    space: Float,
    widthOf: (String) -> Float,
    recessed: Color,
): AnnotatedString {
    // Dropping empty pieces means repeated spaces make no empty words. A blank line yields no
    // words.
    val words = line.split(" ").filter { it.isNotEmpty() }
    // Before there is any width, the line is kept on one line unbroken.
    val broken = if (width > 0f) {
        val widths = words.map(widthOf)
        CaptionLines.balanced(widths, words.indices, space, width, words)
    } else LineBreak.OneLine

    // LineBreak.At puts the first index words on the first line. Five words at index 2 give "a
    // b\nc d e". Any other result keeps the line as it is.
    val finished = when (broken) {
        is LineBreak.At -> "${words.take(broken.index).joinToString(" ")}\n" +
                words.drop(broken.index).joinToString(" ")
        else -> line
    }
    return buildAnnotatedString {
        val styleIndex = pushStyle(SpanStyle(color = recessed))
        try {
            append(finished)
        } finally {
            pop(styleIndex)
        }
    }
}

private fun measureWidth(measurer: TextMeasurer, style: TextStyle, word: String): Float {
    val result = measurer.measure(AnnotatedString(word), style)
    return result.size.width.toFloat()
}

private fun feed(
    caption: LiveCaption,
    line: ConversationLine?,
    voice: Boolean,
    linger: Double?,
    now: Double,
) {
    // A null line is reported to the caption as gone, so the previous line does not stay.
    if (line == null) caption.gone(now) else
        caption.heard(line.text, line.id, line.settled, line.cut, voice, linger, now)
}

private const val FRAME_MS = 16L
private const val LINE_SPACING = 5f
// Polled less often when nothing is being written.
private const val IDLE_MS = 250L

/** Seconds from the monotonic clock, the unit `LiveCaption` keeps. */
private fun clock(): Double = System.nanoTime() / 1e9
