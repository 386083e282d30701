package glass.relay.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.PathParser
import glass.relay.app.R
import glass.relay.bridge.design.Appearance
import glass.relay.bridge.design.FaceMark
import glass.relay.bridge.design.Wordmark
import glass.relay.bridge.fitness.ScanBand
import glass.relay.bridge.fitness.ScanPosterContent

/**
 * Renders the share card for a scan as a pure `Canvas` bitmap.
 *
 * Geometry is shared: [render] first runs [draw] without a canvas to measure
 * the card's height, then supersamples the same layout onto the bitmap.
 */
internal object ScanPosterArt {

    /** Logical card width, pt; the bitmap is [SCALE] times as wide. */
    private const val WIDTH = 360f
    private const val SCALE = 3f        // 1080 px wide
    private const val PAD = 24f
    private const val GAP = 14f

    /** The rendered poster as a [Bitmap]. [context] loads the bundled font and wordmark. */
    fun render(context: Context, content: ScanPosterContent, words: PosterWords, photo: Bitmap?): Bitmap {
        // The measuring pass draws nothing and only advances y, so both passes must take the same
        // branches for the bitmap height to match what is drawn.
        val height = draw(null, context, content, words, photo)
        // Pixel size is the pt size times SCALE, so a card 500 pt tall becomes 1080 × 1500 px.
        val bitmap = Bitmap.createBitmap((WIDTH * SCALE).toInt(), (height * SCALE).toInt(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(SCALE, SCALE)
        draw(canvas, context, content, words, photo)
        return bitmap
    }

    /** Opaque ARGB of a colour given as its low 24 bits. */
    private val Int.argb: Int get() = this or 0xFF000000.toInt()

    /**
     * Lays the card out on [canvas] (or only measures, with none) and returns
     * its height, [PAD] at top and bottom. Every tint is a dark-token value.
     */
    private fun draw(
        canvas: Canvas?,
        context: Context,
        content: ScanPosterContent,
        words: PosterWords,
        photo: Bitmap?,
    ): Float {
        val tokens = Appearance.DARK.tokens
        // A font that fails to load falls back to the default face.
        val family = runCatching {
            ResourcesCompat.getFont(context, R.font.instrument_sans)
        }.getOrNull() ?: Typeface.DEFAULT
        canvas?.drawColor(tokens.ground.argb)

        val right = WIDTH - PAD
        val mark = 20f
        val cap = 17.2f
        var y = PAD.toFloat()

        // Mark + wordmark; the heading sits on the same row, right-aligned.
        val faceWidth = (FaceMark.WIDTH / FaceMark.HEIGHT).toFloat() * mark
        val wordmarkWidth = Wordmark.lockupAspect.toFloat() * mark
        canvas?.let {
            drawMark(it, PAD, y, mark, tokens.ink.argb, 0xE9A23B.argb)
            drawWordmark(context, it, PAD + faceWidth + 11f, y + (mark - cap) / 2, cap, tokens.ink.argb)
        }
        val headingFont = paint(family, 15f, 400, tokens.inkMid)
        // Truncate into the row between the lockup and the heading's own edge,
        // so a long heading cannot print over the wordmark.
        val heading = TextUtils.ellipsize(words.heading, headingFont, right - PAD - wordmarkWidth - 8f, TextUtils.TruncateAt.END).toString()
        // ascent is negative, so subtracting the mean of ascent and descent centres the glyphs on
        // the mark's mid-line at y + 10.
        canvas?.drawText(heading, right - headingFont.measureText(heading), y + mark / 2f - (headingFont.ascent() + headingFont.descent()) / 2f, headingFont)
        y += mark + GAP

        // Photo portrait, center-cropped into a rounded rect.
        if (photo != null) {
            val rect = RectF(PAD, y, right, y + 260f)
            canvas?.run {
                // The clip is scoped by save and restore so it does not cut anything drawn later.
                save()
                clipPath(Path().apply { addRoundRect(rect, 24f, 24f, Path.Direction.CW) })
                // The larger ratio makes the photo fill the rect on both axes. A 1000 × 1000 photo
                // in the 312 × 260 rect gives a cover of 0.312 and a source of 1000 × 833, so
                // about 83 px is cut from the top and bottom.
                val cover = maxOf(rect.width() / photo.width, rect.height() / photo.height)
                val srcW = rect.width() / cover
                val srcH = rect.height() / cover
                val src = Rect(((photo.width - srcW) / 2).toInt(), ((photo.height - srcH) / 2).toInt(), ((photo.width + srcW) / 2).toInt(), ((photo.height + srcH) / 2).toInt())
                drawBitmap(photo, src, rect, Paint(Paint.FILTER_BITMAP_FLAG))
                restore()
            }
            y += 260f + GAP
        }

        // Score numeral, with the word and the status line beside it.
        val ringPaint = paint(family, 76f, 500, tokens.ink)
        val ring = content.score?.toString() ?: "—"
        val ringWidth = ringPaint.measureText(ring)
        // This is a baseline, not a top: ascent is negative, so the numeral's ascent lands at y.
        val ringTop = y - ringPaint.ascent()
        canvas?.drawText(ring, PAD, ringTop, ringPaint)
        val statusPrimary = paint(family, 17f, 500, tokens.ink)           // the word
        val statusPaint = paint(family, 15f, 400, tokens.inkMid)        // the status line
        val statusX = PAD + ringWidth + 12f
        val statusRight = right - statusX
        // The word sits one line above the numeral's baseline when the status
        // line follows it; without that line the word rides alone on the baseline.
        val gap = if (words.line != null) 20f else 0f
        val statusTop = ringTop - gap
        content.word?.let { canvas?.drawText(TextUtils.ellipsize(it, statusPrimary, statusRight, TextUtils.TruncateAt.END).toString(), statusX, statusTop, statusPrimary) }
        words.line?.let { canvas?.drawText(TextUtils.ellipsize(it, statusPaint, statusRight, TextUtils.TruncateAt.END).toString(), statusX, statusTop + 20f, statusPaint) }
        y = ringTop + ringPaint.descent() + GAP

        // The score as one bar, filled to it.
        content.score?.let {
            // toneBar clamps the fraction, so a score over 100 fills the track and one below 0
            // leaves it empty.
            toneBar(canvas, PAD, y, right - PAD, 8f, it / 100f, tone(tokens, it))
            y += 22f
        }

        // Rows: title left, score right, in ink, each with its own bar.
        y += 4f
        val titleFont = paint(family, 15f, 400, tokens.ink)
        val scoreFont = paint(family, 15f, 500, tokens.ink)
        // Tabular figures keep every digit the same width, so the scores line up at the right
        // edge.
        scoreFont.fontFeatureSettings = "tnum"
        content.rows.forEachIndexed { index, row ->
            if (index > 0) y += 10f
            val baseline = y - titleFont.ascent()
            val score = row.score.toString()
            val scoreWidth = scoreFont.measureText(score)
            val title = TextUtils.ellipsize(row.title, titleFont, right - PAD - scoreWidth - 12f, TextUtils.TruncateAt.END).toString()
            canvas?.drawText(title, PAD, baseline, titleFont)
            canvas?.drawText(score, right - scoreWidth, baseline, scoreFont)
            // The bar sits below the title's descent.
            val bar = baseline + titleFont.descent() + 5f
            toneBar(canvas, PAD, bar, right - PAD, 5f, row.score / 100f, tone(tokens, row.score))
            y = bar + 5f
        }

        // A line for the remainder that has no row of its own.
        if (content.rows.isNotEmpty()) y += GAP
        if (content.more > 0) {
            val line = words.more(content.more)
            canvas?.drawText(line, PAD, y - statusPaint.ascent(), statusPaint)
            y += statusPaint.descent() - statusPaint.ascent() + GAP
        }

        // Takes back one trailing GAP and adds PAD as the bottom margin.
        return y - GAP + PAD
    }

    /**
     * Typeface.create with a weight needs API 28. Below that the family's own weight is used and
     * the requested weight is ignored.
     */
    private fun face(family: Typeface, weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= 28) Typeface.create(family, weight, false) else family

    private fun paint(family: Typeface, size: Float, weight: Int, color: Int) =
        TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = face(family, weight)
            this.color = color.argb
        }

    /** The band's colour: a tint picked by the score's band, or ink if that tint is missing. */
    private fun tone(t: Appearance.Tokens, score: Int): Int {
        val tones = t.tints
        // The band's index selects a tint slot from this list. A slot past the end of tints falls
        // back to ink below.
        val fill = listOf(6, 0, 8, 1, 5)[ScanBand.tone(score)]
        return if (fill in tones.indices) tones[fill].argb else t.ink.argb
    }

    /** A full track, filled to [fraction] in [color]. */
    private fun toneBar(canvas: Canvas?, x: Float, y: Float, width: Float, height: Float, fraction: Float, color: Int) {
        // The measuring pass has nothing to draw, but the caller still advances y by the bar's
        // space.
        if (canvas == null) return
        val radius = height / 2
        canvas.drawRoundRect(RectF(x, y, x + width, y + height), radius, radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = Appearance.DARK.tokens.line.argb })
        canvas.drawRoundRect(RectF(x, y, x + width * fraction.coerceIn(0f, 1f), y + height), radius, radius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
    }

    /**
     * Draws the wordmark drawable tinted [ink], scaled so its artwork height
     * is [cap], with its origin at ([x], [top]).
     */
    private fun drawWordmark(context: Context, canvas: Canvas, x: Float, top: Float, cap: Float, ink: Int) {
        // mutate keeps the tint from reaching other users of the same drawable state. A missing
        // drawable leaves the row without a wordmark.
        val drawable = ResourcesCompat.getDrawable(context.resources, R.drawable.relay_wordmark, null)?.mutate() ?: return
        drawable.setTint(ink)
        val width = 4613
        val height = 1000
        drawable.setBounds(0, 0, width, height)
        // Bounds are in artwork units. With cap 17.2 the scale is 0.0172, which draws the wordmark
        // about 79.3 pt wide.
        val scale = cap / height
        canvas.save()
        canvas.translate(x, top)
        canvas.scale(scale, scale)
        drawable.draw(canvas)
        canvas.restore()
    }

    /**
     * Draws the face mark with its left edge at [x] and its top at [y],
     * [height] pt tall, from the [FaceMark] path data.
     */
    private fun drawMark(canvas: Canvas, x: Float, y: Float, height: Float, ink: Int, amber: Int) {
        val scale = height / FaceMark.HEIGHT.toFloat()
        val bridge = PathParser.createPathFromPathData(FaceMark.bridge)
        val frame = PathParser.createPathFromPathData(FaceMark.frameHalf)
        val smile = PathParser.createPathFromPathData(FaceMark.smile)
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; style = Paint.Style.FILL }
        val inkLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ink; style = Paint.Style.STROKE; strokeWidth = 1.8f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        val amberLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = amber; style = Paint.Style.STROKE; strokeWidth = 1.8f
            strokeCap = Paint.Cap.ROUND
        }
        canvas.save()
        // The origin moves to the mark's horizontal centre, since the frame half is drawn once and
        // then mirrored about x = 0.
        canvas.translate(x + FaceMark.WIDTH.toFloat() * scale / 2, y)
        canvas.scale(scale, scale)
        canvas.drawPath(bridge, fill)
        canvas.drawPath(frame, inkLine)
        canvas.save()
        canvas.scale(-1f, 1f)            // mirrored frame rim
        canvas.drawPath(frame, inkLine)
        canvas.restore()
        canvas.drawPath(smile, amberLine)
        canvas.restore()
    }
}
