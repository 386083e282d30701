package glass.relay.bridge.design

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Geometry of the face mark as SVG path data: the left half of the frame,
 * the nose bridge and the smile.
 */
object FaceMark {
    // Superellipse of the frame: semi-axes and exponent.
    const val A = 11.5
    const val B = 8.5
    const val N = 3.8
    const val SPRING = 2.6
    const val TAPER = 0.08  // Horizontal narrowing applied along y.
    const val SAMPLES = 56  // Points sampled around the superellipse.
    val HALF_WIDTH = 26.42

    const val GAP = 2.5

    val SMILE_Y = 23.0
    const val SMILE_RADIUS = 13.0
    const val SMILE_HALF = 9.0
    const val SMILE_DROP = 6.0

    const val RIM = 1.8
    /**
     * Depth of the smile arc below its chord, R - sqrt(R² - half²): 13 - sqrt(169 - 81) ≈ 3.62.
     */
    val SMILE_SAG = SMILE_RADIUS - sqrt(88.0)
    /**
     * Leaves room for the smile's sag and half a rim below SMILE_Y: 23 + 3.62 + 0.9 ≈ 27.52.
     */
    val HEIGHT = SMILE_Y + SMILE_SAG + RIM / 2
    val WIDTH = 2 * HALF_WIDTH

    const val SMILE_WEIGHT = 1.8

    // Nose arch: a flat top spanning the reach, sides down to the foot, closed by an arc.
    data class Arch(val reach: Double, val foot: Double, val halfWidth: Double, val radius: Double)

    internal fun point(cx: Double, cy: Double, t: Double): Pair<Double, Double> {
        val cosine = cos(t)
        val sine = sin(t)
        /**
         * abs keeps pow defined for fractional exponents, and sign restores the quadrant that abs
         * dropped.
         */
        val outputX = sign(cosine) * A * abs(cosine).pow(2 / N)
        val outputY = sign(sine) * B * abs(sine).pow(2 / N)
        /**
         * Taper scales x by 1 - y/B·TAPER: 0.92 at y = +B (below the centre in SVG) and 1.08 at y
         * = -B.
         */
        return cx + outputX * (1 - outputY / B * TAPER) to cy + outputY
    }

    private fun superellipse(cx: Double, cy: Double): List<Pair<Double, Double>> {
        return (0 until FaceMark.SAMPLES).map { index ->
            point(cx, cy, 2 * PI * index / FaceMark.SAMPLES)
        }
    }

    private fun inset(
        points: List<Pair<Double, Double>>,
        amount: Double,
    ): List<Pair<Double, Double>> {
        // Neighbours wrap, so the points are treated as a closed loop. If both neighbours are the
        // same point, the length is zero and the coordinates become NaN.
        return points.indices.map { index ->
            val previous = points[(index - 1 + points.size) % points.size]
            val next = points[(index + 1) % points.size]
            val tangentX = next.first - previous.first
            val tangentY = next.second - previous.second
            val length = sqrt(tangentX * tangentX + tangentY * tangentY)
            // Right-hand normal of trace order is the counter-clockwise inward normal in SVG coords.
            (points[index].first - tangentY / length * amount) to
                (points[index].second + tangentX / length * amount)
        }
    }

    private fun formatCoord(value: Double): String {
        // Locale.ROOT keeps '.' as the decimal separator, since a comma would corrupt the SVG path
        // data.
        return String.format(Locale.ROOT, "%.4f", value)
    }

    /** Left half of the frame: Catmull-Rom cubics through the inset samples. */
    val frameHalf by lazy {
        val outer = inset(superellipse(-14.0, B), RIM / 2)
        // Sample order walking backwards from index 42.
        val indices = (0..FaceMark.SAMPLES).map { (98 - it) % FaceMark.SAMPLES }
        // Sample 42 is at t = 3π/2, the top of the outline, which sits at y = RIM/2 after the
        // inset, so the opening line is horizontal.
        val output = StringBuilder(
            "M${formatCoord(0.5)} ${formatCoord(RIM / 2)}" +
                "L${formatCoord(outer[42].first)} ${formatCoord(outer[42].second)}",
        )
        // The 57 indices give 56 segments, and the last one ends back at sample 42, closing the
        // loop.
        for (index in 0 until FaceMark.SAMPLES) {
            // Catmull-Rom to Bézier: the controls are p1 + (p2 - p0)/6 and p2 - (p3 - p1)/6. p0
            // and p3 are the neighbours in walk order, hence +1 and -1 on a backward walk.
            val index0 = (indices[index] + 1) % FaceMark.SAMPLES
            val index1 = indices[index]
            val index2 = indices[index + 1]
            val index3 = (indices[index + 1] + FaceMark.SAMPLES - 1) % FaceMark.SAMPLES
            val point0 = outer[index0]
            val point1 = outer[index1]
            val point2 = outer[index2]
            val point3 = outer[index3]
            output.append(
                "C${formatCoord(point1.first + (point2.first - point0.first) / 6)} " +
                    "${formatCoord(point1.second + (point2.second - point0.second) / 6)}",
            )
            output.append(
                " ${formatCoord(point2.first - (point3.first - point1.first) / 6)} " +
                    "${formatCoord(point2.second - (point3.second - point1.second) / 6)}",
            )
            output.append(" ${formatCoord(point2.first)} ${formatCoord(point2.second)}")
        }
        output.toString()
    }

    /** Nose arch dimensions, taken from the left eye's outline. */
    val noseArch: Arch by lazy {
        // This insets by the full RIM, unlike frameHalf. innerRight is about -2.5 + 1.8 = -0.7, so
        // reach is about 0.55.
        val inner = inset(superellipse(-14.0, B), RIM)
        // Rightmost point of the inset outline; the reach lies just beyond it, mirrored to positive x.
        val innerRight = inner.maxOf { it.first }
        // Solves the outline for y = B - SPRING, giving footY = 8.5 - 2.6 = 5.9, since taper moves
        // only x.
        val topAngle = -asin((SPRING / B).pow(N / 2))
        val pointA = point(-14.0, B, topAngle)
        // The small angle step gives a finite-difference tangent at the foot.
        val pointB = point(-14.0, B, topAngle + 0.007)
        val footY = pointA.second
        val footHalf = -pointA.first
        val tangentX = pointA.first - pointB.first
        val tangentY = pointB.second - pointA.second
        // The arc radius is footHalf divided by the cosine of the outline's slope angle at the
        // foot.
        Arch(
            reach = -innerRight - 0.15,
            foot = footY,
            halfWidth = footHalf,
            radius = footHalf / cos(atan2(tangentX, tangentY)),
        )
    }

    /** Closed bridge path built from [noseArch]. */
    val bridge: String by lazy {
        val arch = noseArch
        "M${formatCoord(-arch.reach)} 0H${formatCoord(arch.reach)}" +
            "V${formatCoord(arch.foot)}H${formatCoord(arch.halfWidth)}" +
            "A${formatCoord(arch.radius)} ${formatCoord(arch.radius)} 0 0 0 " +
            "${formatCoord(-arch.halfWidth)} ${formatCoord(arch.foot)}" +
            "H${formatCoord(-arch.reach)}Z"
    }

    /** Smile arc from -[SMILE_HALF] to [SMILE_HALF] at [SMILE_Y]. */
    val smile: String by lazy {
        "M${formatCoord(-SMILE_HALF)} ${formatCoord(SMILE_Y)}" +
            "A${formatCoord(SMILE_RADIUS)} ${formatCoord(SMILE_RADIUS)} " +
            "0 0 0 ${formatCoord(SMILE_HALF)} ${formatCoord(SMILE_Y)}"
    }
}
