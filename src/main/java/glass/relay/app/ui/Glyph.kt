/*
 * Supplies the phone app's icons as ImageVector values for Compose to draw and tint. Material
 * icons are read through plain getters. The drawn marks are built on first access by lazy
 * delegates and then reused. Most of them go through stroked, which outlines each path string at
 * one shared weight. The rest use their own builders when they need fills, groups or other
 * weights. Every drawn mark uses a 24-unit viewport in black. The lazy caches are the only state,
 * so members can be read in any order.
 */
package glass.relay.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ArrowCircleDown
import androidx.compose.material.icons.outlined.ArrowCircleUp
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Battery0Bar
import androidx.compose.material.icons.outlined.Battery2Bar
import androidx.compose.material.icons.outlined.Battery3Bar
import androidx.compose.material.icons.outlined.Battery5Bar
import androidx.compose.material.icons.outlined.BatteryChargingFull
import androidx.compose.material.icons.outlined.BatteryFull
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Earbuds
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Landscape
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.NearMe
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material.icons.outlined.SpeakerGroup
import androidx.compose.material.icons.outlined.Speaker
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.UnfoldMore
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.WebAsset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

import glass.relay.bridge.glasses.BatteryPill

import java.util.Locale

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Glyph set for the phone app.
 *
 * Most entries are Material outlined icons; the rest are drawn here as 24×24 vectors in black,
 * to be tinted at the call site.
 */
object Glyph {

    // ---- Drawn marks ---------------------------------------------------------------------

    /** Two lenses joined by a bridge, with short temple arms. */
    val glasses: ImageVector by lazy {
        // Lens centres are (6.5, 13) and (17.5, 13) with radius 3.75, so their inner edges meet
        // the bridge ends at 10.25 and 13.75. Each circle is two 180° arcs because an SVG arc
        // whose end equals its start draws nothing. Most circles in this object are drawn the same
        // way.
        stroked(
            "glasses",
            "M10.25 13a3.75 3.75 0 1 1-7.5 0a3.75 3.75 0 1 1 7.5 0Z",
            "M21.25 13a3.75 3.75 0 1 1-7.5 0a3.75 3.75 0 1 1 7.5 0Z",
            "M10.25 12.6q1.75-1.6 3.5 0",
            "M2.9 11.6H1.25",
            "M21.1 11.6h1.65"
        )
    }

    /** A framed photograph: sun and hills. */
    val picture: ImageVector by lazy {
        // The frame is a rounded rectangle with corner radius 3.4, spanning x 2.875–21.125 and y
        // 4.875–19.125. With half the 1.75 stroke added, its outer edge lands at 2.0 and 22.0. The
        // hill line starts and ends on the frame's sides at y 16.
        stroked(
            "picture",
            "M6.275 4.875H17.725A3.4 3.4 0 0 1 21.125 8.275V15.725A3.4 3.4 0 0 1 17.725 19.125H6.275A3.4 3.4 0 0 1 2.875 15.725V8.275A3.4 3.4 0 0 1 6.275 4.875Z",
            "M9.2 9a1.5 1.5 0 1 1-3 0a1.5 1.5 0 1 1 3 0Z",
            "M2.875 16L8.7 12.7L11.9 15.2L16 11.5L21.125 16"
        )
    }

    /** Two people, one in front of the other. */
    val people: ImageVector by lazy {
        // The front figure's head is centred at (9, 8) with radius 3.25. The rear figure is two
        // open arcs that stop short of the front figure rather than passing behind it.
        stroked(
            "people",
            "M12.25 8a3.25 3.25 0 1 1-6.5 0a3.25 3.25 0 1 1 6.5 0Z",
            "M2.75 19.25v-0.5a4.75 4.75 0 0 1 4.75-4.75h3a4.75 4.75 0 0 1 4.75 4.75v0.5",
            "M14.6 5.6a2.75 2.75 0 1 1 1.4 5.15",
            "M17.25 14.1a4.25 4.25 0 0 1 4 4.25v0.9"
        )
    }

    /** A dumbbell. */
    val fitness: ImageVector by lazy {
        // Each plate is 3 wide and 12 tall with corner radius 1.2, at x 4.5–7.5 and 16.5–19.5. The
        // bar runs 7.5–16.5, so it joins the plates' inner edges exactly, and the end caps start
        // on their outer edges.
        stroked(
            "fitness",
            "M5.7 6.5h0.6a1.2 1.2 0 0 1 1.2 1.2v8.6a1.2 1.2 0 0 1-1.2 1.2h-0.6a1.2 1.2 0 0 1-1.2-1.2V7.7a1.2 1.2 0 0 1 1.2-1.2Z",
            "M17.7 6.5h0.6a1.2 1.2 0 0 1 1.2 1.2v8.6a1.2 1.2 0 0 1-1.2 1.2h-0.6a1.2 1.2 0 0 1-1.2-1.2V7.7a1.2 1.2 0 0 1 1.2-1.2Z",
            "M4.5 9.5h-1a1 1 0 0 0-1 1v3a1 1 0 0 0 1 1h1",
            "M19.5 9.5h1a1 1 0 0 1 1 1v3a1 1 0 0 1-1 1h-1",
            "M7.5 12h9"
        )
    }

    /** A ring of sixteen filled dots; each dot is a full circle drawn as two arcs. */
    val working: ImageVector by lazy {
        // Dots are spaced 2π/16, or 22.5°, apart, and the −π/2 offset puts dot 0 at the top.
        // Because y grows downward, later dots go clockwise: for i = 0, cos = 0 and sin = −1,
        // giving a start of (10.92, 1.92). For i = 4 the angle is 0, giving a start of (21, 12).
        val dots = (0 until 16).joinToString(" ") { i ->
            val angle = i * (2 * PI) / 16 - PI / 2
            // Each path starts at the dot's leftmost point, so the x coordinate subtracts r from
            // the centre. The first arc moves +2r to the rightmost point and the second moves −2r
            // back. For dot 0 the centre is (12, 1.92) and the dot reaches from y 0.84 to 3.0.
            val r = 1.08
            // Locale.US keeps the decimal separator a dot. In a comma-decimal locale, %.3f would
            // print values like "10,920", which the path parser would read as two numbers. "%.3f"
            // rounds every coordinate to three places.
            String.format(
                Locale.US,
                "M%.3f %.3fa%.3f %.3f 0 1 0 %.3f 0a%.3f %.3f 0 1 0 %.3f 0Z",
                cos(angle) * 10.08 + 12 - r,
                12 + sin(angle) * 10.08,
                r, r, 2 * r, r, r, -2 * r
            )
        }
        // The dots are filled rather than outlined, so this mark builds its own vector instead of
        // using stroked. All sixteen dots are subpaths of one path.
        ImageVector.Builder(
            name = "working",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes(dots),
            fill = SolidColor(Color.Black)
        ).build()
    }

    // ---- Material icons ------------------------------------------------------------------

    /** (auto_awesome) */
    val ai: ImageVector get() = Icons.Outlined.AutoAwesome

    /** (photo_library) */
    val photos: ImageVector get() = Icons.Outlined.PhotoLibrary

    /** (sync) */
    val automations: ImageVector get() = Icons.Outlined.Sync

    /** (attach_money) */
    val finance: ImageVector get() = Icons.Outlined.AttachMoney

    /** (landscape) */
    val growth: ImageVector get() = Icons.Outlined.Landscape

    /** (inbox) */
    val projects: ImageVector get() = Icons.Outlined.Inbox

    /** (auto_fix_high) */
    val madeForYou: ImageVector get() = Icons.Outlined.AutoFixHigh

    /** (ios_share) */
    val share: ImageVector get() = Icons.Outlined.IosShare

    /** (arrow_circle_down) */
    val download: ImageVector get() = Icons.Outlined.ArrowCircleDown

    /** (help_outline) */
    val waitingFeed: ImageVector get() = Icons.AutoMirrored.Outlined.HelpOutline

    /** (radio_button_checked) */
    val recordDay: ImageVector get() = Icons.Outlined.RadioButtonChecked

    /** (cancel) */
    val stopForGood: ImageVector get() = Icons.Outlined.Cancel

    /** (volume_off) */
    val quiet: ImageVector get() = Icons.Outlined.VolumeOff

    /** (near_me) */
    val whereabouts: ImageVector get() = Icons.Outlined.NearMe

    /** (graphic_eq) */
    val name: ImageVector get() = Icons.Outlined.GraphicEq

    /** (smartphone) */
    val phoneApp: ImageVector get() = Icons.Outlined.Smartphone

    /**
     * These three, like the other Material entries, are getters with no backing field in Glyph.
     * Each read returns whatever the icon library's property returns.
     */
    val handset: ImageVector get() = Icons.Outlined.PhoneAndroid
    val headphones: ImageVector get() = Icons.Outlined.Earbuds
    val audioRoute: ImageVector get() = Icons.Outlined.SpeakerGroup

    /** (directions_car) */
    val car: ImageVector get() = Icons.Outlined.DirectionsCar

    /** (speaker) */
    val sound: ImageVector get() = Icons.Outlined.Speaker

    /** (translate) */
    val translate: ImageVector get() = Icons.Outlined.Translate

    /** (account_circle) */
    val account: ImageVector get() = Icons.Outlined.AccountCircle

    /** (key) */
    val accounts: ImageVector get() = Icons.Outlined.Key

    /** (explore) */
    val browser: ImageVector get() = Icons.Outlined.Explore

    /** (web_asset) */
    val learnFromComputer: ImageVector get() = Icons.Outlined.WebAsset

    /** (link) */
    val link: ImageVector get() = Icons.Outlined.Link

    /** (circle) */
    val off: ImageVector get() = Icons.Outlined.Circle

    /** (delete_outline) */
    val delete: ImageVector get() = Icons.Outlined.DeleteOutline

    /** (unfold_more) */
    val choices: ImageVector get() = Icons.Outlined.UnfoldMore

    /** (check_circle, filled) */
    val done: ImageVector get() = Icons.Filled.CheckCircle

    /** (verified_user) */
    val permissions: ImageVector get() = Icons.Outlined.VerifiedUser

    /** (palette) */
    val appearance: ImageVector get() = Icons.Outlined.Palette

    /** (tune) */
    val advanced: ImageVector get() = Icons.Outlined.Tune

    /** (settings) */
    val settings: ImageVector get() = Icons.Outlined.Settings

    /** (info) */
    val version: ImageVector get() = Icons.Outlined.Info

    /** (feedback) */
    val somethingWrong: ImageVector get() = Icons.Outlined.Feedback

    /** (thumb_up) */
    val helpImprove: ImageVector get() = Icons.Outlined.ThumbUp

    /** (arrow_circle_up) */
    val appActivity: ImageVector get() = Icons.Outlined.ArrowCircleUp

    /** (forum) */
    val chat: ImageVector get() = Icons.Outlined.Forum

    /** (keyboard_arrow_right) */
    val chevron: ImageVector get() = Icons.AutoMirrored.Outlined.KeyboardArrowRight

    /** (keyboard_arrow_left) */
    val back: ImageVector get() = Icons.AutoMirrored.Outlined.KeyboardArrowLeft

    /** (keyboard_arrow_down) */
    val more: ImageVector get() = Icons.Outlined.KeyboardArrowDown

    /** (keyboard_arrow_up) */
    val less: ImageVector get() = Icons.Outlined.KeyboardArrowUp

    /** (arrow_downward) */
    val scrollToEnd: ImageVector get() = Icons.Outlined.ArrowDownward

    // One glyph per battery level.
    fun battery(level: BatteryPill.Level): ImageVector = when (level) {
        // The when has no else branch, so it must cover every Level; adding a Level value fails to
        // compile until it gets a branch here. The four stored levels map to bar icons with 5, 3,
        // 2 and 0 bars, and Charging maps to its own icon.
        BatteryPill.Level.Charging -> Icons.Outlined.BatteryChargingFull
        BatteryPill.Level.Full -> Icons.Outlined.BatteryFull
        BatteryPill.Level.ThreeQuarters -> Icons.Outlined.Battery5Bar
        BatteryPill.Level.Half -> Icons.Outlined.Battery3Bar
        BatteryPill.Level.Quarter -> Icons.Outlined.Battery2Bar
        BatteryPill.Level.Empty -> Icons.Outlined.Battery0Bar
    }

    // Line weight of the sign-in and envelope glyphs.
    private const val SETUP_LINE = 1.15f

    // Scale of the envelope group; its stroke is divided by the same factor so the drawn line
    // stays at SETUP_LINE.
    private const val ENVELOPE_SCALE = 27f / 25f

    // ---- Drawn marks with their own weights ----------------------------------------------

    /** A head and shoulders inside an outlined circle. */
    val signIn: ImageVector by lazy {
        // Two separate paths are added. The circle is stroke only, at SETUP_LINE, since fill is
        // left unset. The head and shoulders are fill only. The circle has radius 9.45 about (12,
        // 12), so with half of 1.15 added its outer edge spans 1.975–22.025. The shoulders close
        // along an arc of radius 8.9, keeping the fill inside the ring.
        ImageVector.Builder(
            name = "signIn",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes("M12 2.55a9.45 9.45 0 1 1 0 18.9a9.45 9.45 0 1 1 0-18.9Z"),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = SETUP_LINE
        ).addPath(
            pathData = addPathNodes(
                "M12 6.25a3.35 3.45 0 1 1 0 6.9a3.35 3.45 0 1 1 0-6.9Z M5.34 17.9C7 16.3 9.3 15.45 12 15.45C14.7 15.45 17 16.3 18.66 17.9A8.9 8.9 0 0 1 5.34 17.9Z"
            ),
            fill = SolidColor(Color.Black)
        ).build()
    }

    /** An opened envelope. */
    val emailOpen: ImageVector by lazy {
        // Group scaling pushes points away from the pivot (12, 11.1) by 27/25 = 1.08. For example,
        // x 1.6 becomes 12 − 10.4 × 1.08 = 0.768, and y 20.5 becomes 11.1 + 9.4 × 1.08 = 21.252.
        // Adding half of SETUP_LINE (0.575) to both still leaves them inside the viewport.
        val builder = ImageVector.Builder(
            name = "emailOpen",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addGroup(
            pivotX = 12f,
            pivotY = 11.1f,
            scaleX = ENVELOPE_SCALE,
            scaleY = ENVELOPE_SCALE
        )
        // Every path in the list goes into the scaled group with the same stroke settings: the
        // envelope outline, the fold where the flap meets, and two diagonal inner creases.
        for (node in listOf(
            "M1.6 9.6L10.7 2.7Q12 1.75 13.3 2.7L22.4 9.6V19Q22.4 20.5 20.9 20.5H3.1Q1.6 20.5 1.6 19Z",
            "M2.3 19.8L10.7 13.9Q12 13 13.3 13.9L21.7 19.8",
            "M2 10.1L9.3 15.2",
            "M22 10.1L14.7 15.2"
        )) {
            // The width set here is 1.15 / 1.08 ≈ 1.065 in group units. The group's scale
            // multiplies it back to 1.15, so this envelope matches the sign-in circle's line
            // weight.
            builder.addPath(
                pathData = addPathNodes(node),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = SETUP_LINE / ENVELOPE_SCALE,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        // clearGroup ends the group opened by addGroup, so the scale applies only to the four
        // paths added above before the vector is built.
        builder.clearGroup().build()
    }

    /** A circle with an arrow pointing up and to the right. */
    val ideaFeed: ImageVector by lazy {
        // This mark is one stroked path with three subpaths: the circle, the diagonal shaft, and
        // the corner forming the arrowhead. At width 1.5, the radius-9.25 circle reaches 2.0–22.0,
        // matching the outer extent of the picture frame.
        ImageVector.Builder(
            name = "ideaFeed",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes(
                "M12 2.75a9.25 9.25 0 1 1 0 18.5a9.25 9.25 0 1 1 0-18.5Z M8.9 15.1L15.1 8.9 M10.1 8.9H15.1V13.9"
            ),
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /** A filled play triangle with rounded corners. */
    val play: ImageVector by lazy {
        // Fill and stroke are both black. A 2.4 stroke with round joins rounds the triangle's
        // corners and grows the shape by 1.2 on each side. The drawn extent is therefore about x
        // 3.85–20.85 and y 2.82–21.18, not the vertex coordinates.
        ImageVector.Builder(
            name = "play",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes("M5.05 4.02L5.05 19.98L19.65 12Z"),
            fill = SolidColor(Color.Black),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 2.4f,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /** A circle with a circular arrow inside. */
    val wokeUp: ImageVector by lazy {
        // Inside the circle, an arc of radius 4.6 uses the large-arc and sweep flags to run most
        // of the way around, from (15.98, 10.0) to (12, 7.7). The chevron's tip at (12.1, 7.7)
        // sits at that arc's end, forming the arrowhead.
        ImageVector.Builder(
            name = "wokeUp",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes(
                "M12 2.75a9.25 9.25 0 1 1 0 18.5a9.25 9.25 0 1 1 0-18.5Z M15.98 10.0A4.6 4.6 0 1 1 12 7.7 M9.9 5.6L12.1 7.7L9.9 9.8"
            ),
            fill = null,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    /** A filled ring: a disc with a hole cut out by the even-odd rule. */
    val recordDayOn: ImageVector by lazy {
        // The outer circle has radius 10 and the inner circle radius 4, both centred at (12, 12).
        // Under even-odd, a ray from (12, 12) crosses two boundaries, so that point is unfilled,
        // while (12, 5) crosses only one and is filled. The hole therefore does not depend on
        // which way each circle is drawn.
        ImageVector.Builder(
            name = "recordDayOn",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes(
                "M12 2a10 10 0 1 1 0 20a10 10 0 1 1 0-20Z M12 8a4 4 0 1 0 0 8a4 4 0 1 0 0-8Z"
            ),
            fill = SolidColor(Color.Black),
            pathFillType = PathFillType.EvenOdd
        ).build()
    }

    /** A phone with sound waves on both sides. */
    val phoneMic: ImageVector by lazy {
        // The body is a 6-wide rounded rectangle at x 9–15. The outer waves bulge to x 2.6 and
        // 21.4 at their midpoints, so with half the stroke they stay within about 1.725–22.275.
        stroked(
            "phoneMic",
            "M10.75 4h2.5a1.75 1.75 0 0 1 1.75 1.75v12.5a1.75 1.75 0 0 1-1.75 1.75h-2.5a1.75 1.75 0 0 1-1.75-1.75V5.75A1.75 1.75 0 0 1 10.75 4Z",
            "M6.4 9.25q-1.4 2.75 0 5.5",
            "M3.9 7.5q-2.6 4.5 0 9",
            "M17.6 9.25q1.4 2.75 0 5.5",
            "M20.1 7.5q2.6 4.5 0 9"
        )
    }

    // ---- Construction --------------------------------------------------------------------

    /** Outline of each path, 1.75 wide with round caps and joins. */
    private fun stroked(name: String, vararg nodes: String): ImageVector {
        // Every path here shares one width, so marks built with this match in weight. A path
        // closer than 0.875, half the stroke, to an edge would have its stroke reach past the
        // 24×24 viewport. In glasses, for example, the temples end at 1.25 and 22.75.
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        )
        // Each string becomes its own path, in the order passed. Paths are stroked separately, so
        // where they overlap or join, their round caps meet instead of forming one continuous
        // line.
        nodes.forEach { node ->
            builder.addPath(
                pathData = addPathNodes(node),
                fill = null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.75f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            )
        }
        // With no node strings, the result is an empty 24×24 vector.
        return builder.build()
    }
}
