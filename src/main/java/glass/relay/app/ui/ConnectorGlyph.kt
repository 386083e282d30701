package glass.relay.app.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import glass.relay.app.R
import glass.relay.app.RelayApplication
import glass.relay.bridge.accounts.BrandMark
import glass.relay.bridge.accounts.ConnectorLogo
import glass.relay.bridge.accounts.ConnectorMark
import glass.relay.bridge.accounts.ConnectorMarks
import glass.relay.bridge.design.Appearance
import kotlin.math.roundToInt

// The fixed ground a connector logo is drawn on.
private const val LOGO_GROUND = 0xFFFFFF

/**
 * The mark shown beside a connector.
 *
 * Bundled brand artwork wins when the app has it for [kind]; otherwise a logo
 * or glyph mark published for [kind] is drawn, then [symbol], and finally the
 * initials of [title]. An empty [kind] never looks up a published mark.
 */
@Composable
fun ConnectorGlyph(
    kind: String,
    title: String,
    size: Dp = 34.dp,
    symbol: ImageVector? = null,
    emphasized: Boolean = false,
    disabled: Boolean = false,
) {
    val appearance = LocalAppearance.current
    // Collected with the lifecycle, so the tile redraws when published marks arrive and stops
    // collecting while stopped.
    val state by RelayApplication.from(LocalContext.current).yourAI.connectors.collectAsStateWithLifecycle()
    val asset = brandArt(kind)
    // An empty kind skips the published marks, so it falls through to the symbol or the initials.
    val stored = if (kind.isEmpty()) null else state.marks[kind]
    val drawn = asset != null || stored != null
    // A published logo without bundled art sits on its own fixed ground and takes no brand colour.
    val ownsArt = asset == null && stored?.logo != null
    // A brand colour comes only when art or a published mark is drawn; the symbol and initials
    // always sit on the neutral grounds. A brand entry for the kind outranks the published mark's
    // own colour.
    val paint = if (drawn && !ownsArt) ConnectorMarks.brand(kind) ?: stored?.color else null
    val fill = when {
        ownsArt -> Palette.brand(LOGO_GROUND)
        paint != null -> Palette.brand(appearance.brandTileGround(paint, emphasized))
        emphasized -> Palette.surface
        else -> Palette.lift
    }
    // Corners scale with the tile: 34dp gives 9.52, rounded to 10dp; 32dp gives 8.96, rounded to
    // 9dp.
    val radius = (0.28f * size.value).roundToInt().dp
    // A hairline keeps a very dark brand ground visible on DARK and the logo ground visible on LIGHT.
    val outlined = (paint != null && appearance == Appearance.DARK && Appearance.isVeryDark(paint)) ||
        (ownsArt && appearance == Appearance.LIGHT)
    // Alpha is applied to the whole tile, ground and border included, so a disabled tile fades as
    // one.
    val ground = Modifier.size(size).alpha(if (disabled) 0.4f else 1f)
        .clip(RoundedCornerShape(radius)).background(fill)
    // The border follows the background, so the hairline is drawn over the fill on the same
    // rounded shape.
    val bordered = if (outlined) ground.border(1.dp, Palette.line, RoundedCornerShape(radius)) else ground
    Box(
        bordered.clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        when {
            asset != null -> Image(painterResource(asset), null, Modifier.size(size * 0.52f))
            // Bundled art has already been ruled out here, so this logo sits on the fixed logo
            // ground that ownsArt chose.
            stored?.logo != null -> LogoMark(stored.logo!!, Modifier.size(0.62f * size))
            stored != null -> GlyphMark(stored.glyph, Modifier.size(0.52f * size))
            symbol != null -> Icon(symbol, null, Modifier.size(0.44f * size), tint = Palette.inkMid)
            else -> Text(
                ConnectorMarks.monogram(title, kind),
                color = Palette.inkMid,
                style = RelayType.body.copy(fontSize = (size.value * 0.44f).sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}

/** A tile for an optional connector mark, falling back to [symbol] when there is none. */
@Composable
fun MarkTile(
    mark: ConnectorMark?,
    symbol: ImageVector,
    size: Dp = 34.dp,
    emphasized: Boolean = false,
) {
    val appearance = LocalAppearance.current
    val logo = mark?.logo
    // Only a glyph mark is painted on its brand colour; a logo keeps its own ground.
    val paint = if (mark != null && logo == null) mark.color else null
    val fill = when {
        logo != null -> Palette.brand(LOGO_GROUND)
        paint != null -> Palette.brand(appearance.brandTileGround(paint, emphasized))
        emphasized -> Palette.surface
        else -> Palette.lift
    }
    val radius = (0.28f * size.value).roundToInt().dp
    val needsRing = (paint != null && appearance == Appearance.DARK && Appearance.isVeryDark(paint)) ||
        (logo != null && appearance == Appearance.LIGHT)
    val base = Modifier
        .size(size)
        .clip(RoundedCornerShape(radius))
        .background(fill)
    val bordered = if (needsRing) base.border(1.dp, Palette.line, RoundedCornerShape(radius)) else base
    Box(bordered.clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        when {
            logo != null -> LogoMark(logo, Modifier.size(0.62f * size))
            mark != null -> GlyphMark(mark.glyph, Modifier.size(0.52f * size))
            else -> Icon(symbol, null, Modifier.size(0.44f * size), tint = Palette.inkMid)
        }
    }
}

/**
 * Draws a glyph mark's segments in the on-brand ink, uniformly scaled from a
 * 24-unit square and centered in the canvas.
 */
@Composable
private fun GlyphMark(segments: List<BrandMark.Segment>, modifier: Modifier) {
    val ink = Palette.onBrand
    Canvas(modifier) {
        // Scale is set by the shorter side: a 20×18 canvas gives 0.75 per unit, an 18-point square
        // and a 1-point left margin.
        val s = minOf(size.width, size.height) / 24f
        val extent = 24f * s
        drawPath(markPath(segments, s, (size.width - extent) / 2, (size.height - extent) / 2), ink)
    }
}

/**
 * A full-colour logo, fitted to its box. A PNG logo is decoded to a bitmap;
 * a vector logo paints each layer in its own fill and opacity, with its own
 * fill rule, back to front.
 */
@Composable
private fun LogoMark(logo: ConnectorLogo, modifier: Modifier) {
    val bytes = logo.png
    if (bytes != null) {
        // Decoded once per logo, not on every recomposition.
        val bitmap = remember(logo) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
            ?: return
        Image(
            bitmap, null, modifier,
            contentScale = ContentScale.Fit,
            filterQuality = FilterQuality.High,
        )
        return
    }
    // A vector logo without a view box draws nothing.
    val box = logo.box ?: return
    // Paints are built once per composition and matched to layers by index, so they must stay in
    // layer order.
    val paints = logo.layers.map { Palette.brand(it.fill).copy(alpha = it.opacity.toFloat()) }
    Canvas(modifier) {
        // Fit scale with the box centered: a 100×50 box in a 62×62 canvas gives scale 0.62 and a
        // 62×31 drawing, offset 15.5 down. The box's x and y are subtracted so its corner lands on
        // that offset.
        val scale = minOf(size.width / box.width.toFloat(), size.height / box.height.toFloat())
        val dx = size.width - box.width.toFloat() * scale
        val offsetX = dx / 2 - box.x.toFloat() * scale
        val offsetY = (size.height - box.height.toFloat() * scale) / 2 - box.y.toFloat() * scale
        logo.layers.forEachIndexed { index, layer ->
            val fillType = if (layer.evenOdd) PathFillType.EvenOdd else PathFillType.NonZero
            // Layers draw in list order, so later layers paint over earlier ones.
            drawPath(markPath(layer.segments, scale, offsetX, offsetY).apply { this.fillType = fillType }, paints[index])
        }
    }
}

/** Lays path segments into canvas points: uniform scale, then the caller's offsets. */
private fun markPath(segments: List<BrandMark.Segment>, scale: Float, dx: Float, dy: Float) = Path().apply {
    // Segment coordinates are absolute; each point gets the same scale and offset, so relative
    // shapes are kept.
    for (segment in segments) when (segment) {
        is BrandMark.Segment.Move -> moveTo(dx + segment.x.toFloat() * scale, dy + segment.y.toFloat() * scale)
        is BrandMark.Segment.Line -> lineTo(dx + segment.x.toFloat() * scale, dy + segment.y.toFloat() * scale)
        is BrandMark.Segment.Curve -> cubicTo(
            dx + segment.c1x.toFloat() * scale, dy + segment.c1y.toFloat() * scale,
            dx + segment.c2x.toFloat() * scale, dy + segment.c2y.toFloat() * scale,
            dx + segment.x.toFloat() * scale, dy + segment.y.toFloat() * scale,
        )
        BrandMark.Segment.Close -> close()
    }
}

/** Bundled brand artwork for a connector kind, or null when the app ships none. */
private fun brandArt(kind: String): Int? =
    when (kind) {
        "claude" -> R.drawable.brand_claude
        "chatgpt" -> R.drawable.brand_chatgpt
        "supabase" -> R.drawable.brand_supabase
        "drive" -> R.drawable.brand_drive
        "figma" -> R.drawable.brand_figma
        "linear" -> R.drawable.brand_linear
        "notion" -> R.drawable.brand_notion
        "stripe" -> R.drawable.brand_stripe
        "github" -> R.drawable.brand_github
        "vercel" -> R.drawable.brand_vercel
        "hubspot" -> R.drawable.brand_hubspot
        "instagram" -> R.drawable.brand_instagram
        "atlassian" -> R.drawable.brand_atlassian
        "strava" -> R.drawable.brand_strava
        "todoist" -> R.drawable.brand_todoist
        "outlook" -> R.drawable.brand_outlook
        "sentry" -> R.drawable.brand_sentry
        "cloudflare" -> R.drawable.brand_cloudflare
        "tiktok-publish" -> R.drawable.brand_tiktok_publish
        "calendar" -> R.drawable.brand_calendar
        "uber" -> R.drawable.brand_uber
        "instacart" -> R.drawable.brand_instacart
        "gmail" -> R.drawable.brand_gmail
        "youtube-publish" -> R.drawable.brand_youtube_publish
        "instagram-publish" -> R.drawable.brand_instagram_publish
        else -> null
    }

/** A connector tile for an app kind, drawn only when that kind has a mark. */
@Composable
fun AppMarkTile(kind: String?, size: Dp = 32.dp) {
    if (kind != null && appMarkDraws(kind)) {
        // The kind also serves as the title, so any initials fallback is drawn from the kind.
        ConnectorGlyph(kind, kind, size)
    }
}

/** Whether [kind] has a bundled or published mark. */
@Composable
fun appMarkDraws(kind: String?): Boolean = appMarksDrawn()(kind)

/** A check for whether a kind has a bundled or published mark, refreshed as the connector marks change. */
@Composable
fun appMarksDrawn(): (String?) -> Boolean {
    val directory by RelayApplication.from(LocalContext.current).yourAI.connectors.collectAsStateWithLifecycle()
    val marks = directory.marks
    // The returned check keeps its identity until the published marks change, so callers holding
    // it do not recompose needlessly.
    return remember(marks) {
        { kind: String? -> kind != null && (ConnectorMarks.hasMark(kind) || marks[kind] != null) }
    }
}
