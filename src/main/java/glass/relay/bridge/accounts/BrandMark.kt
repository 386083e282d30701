package glass.relay.bridge.accounts

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Turns a brand-mark SVG's `<path d="…">` data into vector segments ([Segment]).
 *
 * This is a deliberately small SVG-path-`d` parser. It supports the commands
 * `M m L l H h V v A a C c S s Q q T t Z z` (arcs are converted to cubics; quadratics promoted;
 * smooth curves reflect control points). A parse failure, a path that does not start with a
 * move, or anything that yields more than [MAX_SEGMENTS] segments returns null.
 *
 * The segments are in the mark's own coordinate space; no transform or centring is applied.
 */
object BrandMark {

  private data class Point(val x: Double, val y: Double)

  sealed class Segment {
    data class Move(val x: Double, val y: Double) : Segment()
    data class Line(val x: Double, val y: Double) : Segment()
    data class Curve(
      val x: Double, val y: Double,
      val c1x: Double, val c1y: Double,
      val c2x: Double, val c2y: Double,
    ) : Segment()
    data object Close : Segment()
  }

  /** Side of the mark's square coordinate space. */
  const val SIDE = 24.0
  /** Runaway guard: a parse yielding more segments than this fails. */
  const val MAX_SEGMENTS = 4000

  /** Parse SVG path `d` into segments, or null when it cannot be parsed. */
  fun parse(d: String): List<Segment>? {
    val tok = NumberScanner(d)
    val out = ArrayList<Segment>()
    var cur = Point(0.0, 0.0)           // current point
    var start = Point(0.0, 0.0)         // current subpath start
    var cmd = ' '
    var lastQuad: Point? = null         // control point of the previous Q/T, reflected by T
    var lastCubic: Point? = null        // second control point of the previous C/S, reflected by S

    while (true) {
      tok.skipSeparators()
      if (tok.atEnd) break
      // A command letter resets the command; otherwise repeat the previous command.
      val next = tok.peekCommand()
      if (next != null) {
        tok.advance(); cmd = next
      } else {
        // Numbers before any command letter cannot be parsed.
        if (cmd == ' ') return null // path must start with a command
        // Extra coordinate pairs after a move are read as line-tos in the same absolute or
        // relative mode.
        if (cmd == 'M') cmd = 'L' else if (cmd == 'm') cmd = 'l' // repeated coords after a move are lines
      }
      // Relative offsets are taken from the current point as it was before this command.
      val o = if (cmd.isLowerCase()) cur else Point(0.0, 0.0)
      when (cmd.uppercaseChar()) {
        'A' -> {
          val rx = tok.number() ?: return null; val ry = tok.number() ?: return null
          val rot = tok.number() ?: return null
          val largeArc = tok.flag() ?: return null; val sweep = tok.flag() ?: return null
          val x = tok.number() ?: return null; val y = tok.number() ?: return null
          val end = Point(o.x + x, o.y + y)
          out += arc(cur, end, rx, ry, rot, largeArc, sweep)
          cur = end; lastQuad = null; lastCubic = null
        }
        'C' -> {
          val x1 = tok.number() ?: return null; val y1 = tok.number() ?: return null
          val x2 = tok.number() ?: return null; val y2 = tok.number() ?: return null
          val x = tok.number() ?: return null; val y = tok.number() ?: return null
          val c1 = Point(o.x + x1, o.y + y1)
          val c2 = Point(o.x + x2, o.y + y2)
          cur = Point(o.x + x, o.y + y)
          out += Segment.Curve(cur.x, cur.y, c1.x, c1.y, c2.x, c2.y)
          lastCubic = c2; lastQuad = null
        }
        'H' -> {
          val x = tok.number() ?: return null
          cur = Point(o.x + x, cur.y); out += Segment.Line(cur.x, cur.y)
          lastQuad = null; lastCubic = null
        }
        'Q' -> {
          val qx = tok.number() ?: return null; val qy = tok.number() ?: return null
          val x = tok.number() ?: return null; val y = tok.number() ?: return null
          val q = Point(o.x + qx, o.y + qy)
          val end = Point(o.x + x, o.y + y)
          out += cubic(cur, q, end)
          cur = end; lastQuad = q; lastCubic = null
        }
        'V' -> {
          val y = tok.number() ?: return null
          cur = Point(cur.x, o.y + y); out += Segment.Line(cur.x, cur.y)
          lastQuad = null; lastCubic = null
        }
        'Z' -> {
          out += Segment.Close
          // After a close, the current point returns to the subpath start, so following relative
          // commands measure from there.
          lastQuad = null; lastCubic = null; cur = start
        }
        'L' -> {
          val x = tok.number() ?: return null; val y = tok.number() ?: return null
          cur = Point(o.x + x, o.y + y); out += Segment.Line(cur.x, cur.y)
          lastQuad = null; lastCubic = null
        }
        'M' -> {
          val x = tok.number() ?: return null; val y = tok.number() ?: return null
          cur = Point(o.x + x, o.y + y); out += Segment.Move(cur.x, cur.y)
          start = cur; lastQuad = null; lastCubic = null
        }
        'S' -> {
          val x2 = tok.number() ?: return null; val y2 = tok.number() ?: return null
          val x = tok.number() ?: return null; val y = tok.number() ?: return null
          val c1 = reflect(lastCubic, cur)
          val c2 = Point(o.x + x2, o.y + y2)
          cur = Point(o.x + x, o.y + y)
          out += Segment.Curve(cur.x, cur.y, c1.x, c1.y, c2.x, c2.y)
          lastCubic = c2; lastQuad = null
        }
        'T' -> {
          val x = tok.number() ?: return null; val y = tok.number() ?: return null
          val q = reflect(lastQuad, cur)
          val end = Point(o.x + x, o.y + y)
          out += cubic(cur, q, end)
          cur = end; lastQuad = q; lastCubic = null
        }
        else -> return null
      }
      // Checked after every command because one arc can add several segments.
      if (out.size > MAX_SEGMENTS) return null
    }

    // Also rejects an empty or whitespace-only path, which leaves the list empty.
    if (out.firstOrNull() !is Segment.Move) return null
    return out
  }

  /** Reflect [control] about [about]; with no previous control point, [about] itself is used. */
  private fun reflect(control: Point?, about: Point): Point {
    // With no matching previous curve, the first control point coincides with the current point.
    if (control == null) return about
    // Mirror image through the current point; control (1,1) about (2,2) gives (3,3).
    return Point(about.x * 2.0 - control.x, 2.0 * about.y - control.y)
  }

  /** Promote a quadratic [p0] — [c] — [p1] to a cubic. */
  private fun cubic(p0: Point, c: Point, p1: Point): Segment {
    return Segment.Curve(
      p1.x, p1.y,
      p0.x + (c.x - p0.x) * (2.0 / 3.0), p0.y + (c.y - p0.y) * (2.0 / 3.0),
      p1.x + (c.x - p1.x) * (2.0 / 3.0), p1.y + (c.y - p1.y) * (2.0 / 3.0),
    )
  }

  /**
   * SVG elliptical arc (endpoint parameterisation) → cubic [Segment.Curve]s using the standard
   * endpoint→centre conversion and ≤90° arc segmentation with the κ control-point handles.
   * A degenerate arc (zero radius or coincident endpoints) becomes a straight line.
   */
  @Suppress("LongParameterList")
  private fun arc(
    p0: Point, p1: Point, rxIn: Double, ryIn: Double, rotation: Double,
    largeArc: Boolean, sweep: Boolean,
  ): List<Segment> {
    var rx = abs(rxIn); var ry = abs(ryIn)
    if (rx == 0.0 || ry == 0.0 || (p0.x == p1.x && p0.y == p1.y)) {
      return listOf(Segment.Line(p1.x, p1.y))
    }
    val phi = PI * rotation / 180.0
    val cosP = cos(phi); val sinP = sin(phi)
    val dx2 = (p0.x - p1.x) / 2.0; val dy2 = (p0.y - p1.y) / 2.0
    // Rotates the half-chord by -phi into the ellipse's unrotated frame.
    val x1p = cosP * dx2 + sinP * dy2; val y1p = -sinP * dx2 + dy2 * cosP
    val lam = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry)
    // Radii too small to span the endpoints are scaled up uniformly until the ellipse just reaches
    // both; lam above 1 means they fall short.
    if (lam > 1.0) { val s = sqrt(lam); rx *= s; ry *= s }
    val rx2 = rx * rx; val ry2 = ry * ry
    val a = rx2 * y1p * y1p; val b = ry2 * x1p * x1p
    // Rounding after that scaling can leave this slightly negative, so it is clamped to 0 before
    // the square root.
    val num = max(0.0, rx2 * ry2 - a - b)
    val den = a + b
    var coef = if (den == 0.0) 0.0 else sqrt(num / den)
    // When the large-arc and sweep flags are equal, the centre lies on the other side of the
    // chord, so the root's sign is flipped.
    if (largeArc == sweep) coef = -coef
    val cxp = coef * rx * y1p / ry; val cyp = -coef * ry * x1p / rx
    val cx = cosP * cxp - sinP * cyp + (p0.x + p1.x) / 2.0
    val cy = sinP * cxp + cosP * cyp + (p0.y + p1.y) / 2.0

    val ux = (x1p - cxp) / rx; val uy = (y1p - cyp) / ry
    val t1 = angle(1.0, 0.0, ux, uy)
    var dt = angle(ux, uy, (-x1p - cxp) / rx, (-y1p - cyp) / ry)
    // Forces the sweep direction: without sweep the angle must be negative, with it positive, by
    // adding or removing one full turn.
    if (!sweep && dt > 0.0) dt -= 2 * PI else if (sweep && dt < 0.0) dt += 2 * PI

    // Splits the arc into pieces of at most 90 degrees, at least one; a sweep of π gives 2 pieces
    // of π/2.
    val n = max(1, ceil(abs(dt) / (PI / 2)).toInt())
    val step = dt / n
    // Handle length factor 4/3·tan(step/4); for a 90-degree step this is about 0.5523 of the
    // radius.
    val h = tan(step / 4.0) * (4.0 / 3.0)
    val out = ArrayList<Segment>(n)
    var tStart = t1
    var prev = p0
    repeat(n) {
      val t2 = tStart + step
      val end = point(cx, cy, rx, ry, cosP, sinP, t2)
      val d1 = derivative(rx, ry, cosP, sinP, tStart); val d2 = derivative(rx, ry, cosP, sinP, t2)
      // Each control point sits along the ellipse tangent at its end, scaled by h, so neighbouring
      // pieces join smoothly.
      out += Segment.Curve(end.x, end.y, prev.x + d1.x * h, prev.y + d1.y * h, end.x - d2.x * h, end.y - d2.y * h)
      tStart = t2; prev = end
    }
    return out
  }

  /** Point on the ellipse at parameter [theta]. */
  @Suppress("LongParameterList")
  private fun point(cx: Double, cy: Double, rx: Double, ry: Double, cosPhi: Double, sinPhi: Double, theta: Double): Point {
    val cosT = cos(theta); val sinT = sin(theta)
    return Point(cx + rx * cosT * cosPhi - ry * sinT * sinPhi, cy + rx * cosT * sinPhi + ry * sinT * cosPhi)
  }

  /** Tangent of the ellipse at parameter [theta]. */
  private fun derivative(rx: Double, ry: Double, cosPhi: Double, sinPhi: Double, theta: Double): Point {
    val cosT = cos(theta); val sinT = sin(theta)
    return Point(-rx * sinT * cosPhi - ry * cosT * sinPhi, -rx * sinT * sinPhi + ry * cosT * cosPhi)
  }

  /** Signed angle from vector u to vector v. */
  private fun angle(ux: Double, uy: Double, vx: Double, vy: Double): Double {
    val dot = ux * vx + uy * vy
    val len = sqrt(ux * ux + uy * uy) * sqrt(vx * vx + vy * vy)
    // A zero-length vector has no direction; its angle is taken as 0.
    if (len <= 0.0) return 0.0
    // Clamped because rounding can push the cosine just outside [-1, 1], where acos returns NaN.
    val a = acos(min(1.0, max(-1.0, dot / len)))
    // The cross product's sign gives the turning direction.
    if (ux * vy - uy * vx < 0.0) return -a
    return a
  }

  /** Minimal float scanner for SVG path number tokens. */
  private class NumberScanner(private val s: String) {
    private var i = 0
    val atEnd: Boolean get() = i >= s.length
    fun advance() { i++ }
    fun skipSeparators() { while (i < s.length && s[i] in " ,\n\t\r") i++ }
    fun peekCommand(): Char? {
      val c = s.getOrNull(i) ?: return null
      return if (c in "MmLlHhVvCcSsQqTtAaZz") c else null
    }
    fun number(): Double? {
      skipSeparators()
      val start = i
      if (i < s.length && (s[i] == '-' || s[i] == '+')) i++
      var sawDigit = false
      while (i < s.length && s[i] in '0'..'9') { i++; sawDigit = true }
      if (i < s.length && s[i] == '.') {
        i++
        while (i < s.length && s[i] in '0'..'9') { i++; sawDigit = true }
      }
      // Restores the position on failure so a sign or a lone '.' is not consumed.
      if (!sawDigit) { i = start; return null }
      // An exponent without digits is not part of the number.
      if (i < s.length && (s[i] == 'e' || s[i] == 'E')) {
        val save = i; i++
        if (i < s.length && (s[i] == '-' || s[i] == '+')) i++
        var expDigit = false
        while (i < s.length && s[i] in '0'..'9') { i++; expDigit = true }
        // An 'e' with no digits after it is left unread, so only the mantissa is parsed.
        if (!expDigit) i = save
      }
      return s.substring(start, i).toDoubleOrNull()
    }
    fun flag(): Boolean? {
      skipSeparators()
      // Flags are single characters, so compact input such as "11" is read as two flags.
      return when (s.getOrNull(i)) { '0' -> { i++; false }; '1' -> { i++; true }; else -> null }
    }
  }
}
