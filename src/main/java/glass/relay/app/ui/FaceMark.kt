package glass.relay.app.ui

import android.graphics.PathMeasure
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.asComposePath
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import glass.relay.bridge.design.FaceMark

/** The signature face. The frame half is traced out to
 *  [outlineProgress] and mirrored into the whole frame, the bridge is
 *  filled at [fillAlpha], and the smile is traced out to
 *  [smileProgress]. [lift] raises the frame and its fill by that
 *  fraction of the mark's height; [alpha] fades both. */
@Composable
public fun FaceMark(
    modifier: Modifier = Modifier,
    alpha: Float = 1f,
    lift: Float = 0f,
    outlineProgress: Float = 1f,
    fillAlpha: Float = 1f,
    smileProgress: Float = 1f,
) {
    // Parsed once and kept across recompositions, so the path strings are never re-read.
    val bridge = remember { PathParser().parsePathString(FaceMark.bridge).toPath() }
    val frameHalf = remember { PathParser().parsePathString(FaceMark.frameHalf).toPath() }
    val smile = remember { PathParser().parsePathString(FaceMark.smile).toPath() }
    val ink = Palette.ink
    val smileColor = Palette.smile
    // The box takes the mark's width-to-height ratio, so the uniform scale fills it.
    Canvas(modifier.aspectRatio((FaceMark.WIDTH / FaceMark.HEIGHT).toFloat())) {
        // Glyph-unit space: one uniform scale maps the mark into the
        // box, centered horizontally on x = 0 and vertically in the box.
        val scale = minOf(size.width / FaceMark.WIDTH, size.height / FaceMark.HEIGHT).toFloat()
        val glyphTop = (size.height / 2 - FaceMark.HEIGHT * scale / 2).toFloat()
        // Moving the origin to the box's horizontal center puts x = 0 on the mirror axis.
        translate(left = size.width / 2, top = glyphTop) {
            scale(scale, scale, pivot = Offset.Zero) {
                // Rebuilt on every draw, so a progress change needs no re-parse.
                val outline = traced(frameHalf, outlineProgress)
                val stroke = Stroke(1.8f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                // `lift` is the frame's rise in HEIGHT units.
                val push = Offset(0f, (-lift * FaceMark.HEIGHT).toFloat())
                // Only the frame and its fill move with lift. The smile stays put and ignores
                // alpha.
                translate(top = push.y) {
                    // At zero the fill is skipped rather than drawn invisibly.
                    if (fillAlpha > 0f) {
                        // Fill the mark's shape — the bridge path — not
                        // the viewport.
                        drawPath(bridge, ink, alpha = fillAlpha.coerceAtMost(1f) * alpha)
                    }
                    // Stroked after the fill so the outline sits on top of it.
                    drawPath(outline, ink, alpha = alpha, style = stroke)
                    // The frame is symmetric: the drawn half is mirrored
                    // across x = 0, and its traced progress with it.
                    scale(-1f, 1f, pivot = Offset.Zero) {
                        drawPath(outline, ink, alpha = alpha, style = stroke)
                    }
                }
                // The smile, traced out to `smileProgress` and stroked in
                // the smile color. At 0 it traces nothing.
                drawPath(
                    traced(smile, smileProgress),
                    smileColor,
                    style = Stroke(1.8f, cap = StrokeCap.Round),
                )
            }
        }
    }
}

/** The leading prefix of [progress] of [path]'s length, walking its
 *  contours in order. */
private fun traced(path: Path, progress: Float): Path {
    // Full progress returns the path itself and skips measuring.
    if (progress >= 1f) return path
    if (progress <= 0f) return Path()
    val internal = path.asAndroidPath()
    var total = 0f
    // A do-while loop, because PathMeasure starts on the first contour, so that length counts
    // before nextContour advances.
    PathMeasure(internal, false).run {
        do {
            total += length
        } while (nextContour())
    }
    // For example, contours of 10 and 30 at progress 0.5 give 20: the first whole, then 10 of the
    // second.
    var remaining = total * progress
    val drawn = android.graphics.Path()
    val walker = PathMeasure(internal, false)
    while (remaining > 0f) {
        val length = walker.length
        // startWithMoveTo keeps each contour a separate subpath instead of joining it to the last
        // one.
        walker.getSegment(0f, minOf(length, remaining), drawn, true)
        remaining -= length
        // Stops when contours run out, even if rounding leaves some length remaining.
        if (!walker.nextContour()) break
    }
    return drawn.asComposePath()
}
