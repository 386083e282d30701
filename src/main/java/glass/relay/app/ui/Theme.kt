package glass.relay.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import glass.relay.app.R
import glass.relay.bridge.design.Appearance

/** The appearance everything themed resolves against — set by [RelayTheme]. */
val LocalAppearance: ProvidableCompositionLocal<Appearance> = staticCompositionLocalOf { Appearance.LIGHT }

/**
 * Instrument Sans — the UI voice. ONE variable file; the three weights the hierarchy names
 * (400 / 500 / 600) are set through its weight axis.
 */
@OptIn(ExperimentalTextApi::class)
val InstrumentSans = FontFamily(
    listOf(400, 500, 600).map { weight ->
        Font(R.font.instrument_sans, FontWeight(weight), variationSettings = FontVariation.Settings(FontVariation.weight(weight)))
    },
)

// Forces full alpha onto an RGB token and wraps it as a Compose Color.
internal fun opaque(rgb: Int) = Color(rgb or OPAQUE)

// Every Material role is mapped onto the appearance's own tokens.
private fun colorScheme(appearance: Appearance): ColorScheme {
    // A token without an alpha byte would read as fully transparent; opaque sets full alpha on
    // every token regardless.
    val tokens = appearance.tokens
    val ground = opaque(tokens.ground)
    val surface = opaque(tokens.surface)
    val raised = opaque(tokens.raised)
    val ink = opaque(tokens.ink)
    val inkMid = opaque(tokens.inkMid)
    val line = opaque(tokens.line)
    val live = opaque(tokens.live)
    // The light builder serves every appearance because each role here is set from tokens.
    // surfaceTint equals surface, so tonal elevation adds no visible tint, and the scrim is solid
    // black.
    return lightColorScheme(
        primary = ink, onPrimary = ground,
        primaryContainer = surface, onPrimaryContainer = ink,
        inversePrimary = ground,
        secondary = ink, onSecondary = ground,
        secondaryContainer = surface, onSecondaryContainer = ink,
        tertiary = ink, onTertiary = ground,
        tertiaryContainer = surface, onTertiaryContainer = ink,
        background = ground, onBackground = ink,
        surface = ground, onSurface = ink,
        surfaceVariant = surface, onSurfaceVariant = inkMid,
        surfaceTint = ground,
        inverseSurface = ink, inverseOnSurface = ground,
        error = live, onError = ground, errorContainer = surface, onErrorContainer = live,
        outline = line, outlineVariant = line,
        scrim = opaque(0),
        surfaceBright = raised,
        surfaceContainer = raised,
        surfaceContainerHigh = raised,
        surfaceContainerHighest = surface,
        surfaceContainerLow = raised,
        surfaceContainerLowest = ground,
        surfaceDim = surface,
    )
}

/**
 * Material's roles collapse onto fewer Relay styles; weight overrides stay at 500 and 600, which
 * InstrumentSans declares.
 */
private val RelayTypography = Typography(
    displayLarge = RelayType.hero,
    displayMedium = RelayType.largeTitle,
    displaySmall = RelayType.title,
    headlineLarge = RelayType.title,
    headlineMedium = RelayType.title,
    headlineSmall = RelayType.headline,
    titleLarge = RelayType.headline,
    titleMedium = RelayType.rowTitle,
    titleSmall = RelayType.meta.copy(fontWeight = FontWeight(600)),
    bodyLarge = RelayType.body,
    bodyMedium = RelayType.meta,
    bodySmall = RelayType.meta,
    labelLarge = RelayType.button,
    labelMedium = RelayType.meta.copy(fontWeight = FontWeight(500)),
    labelSmall = RelayType.time.copy(fontWeight = FontWeight(500)),
)

/**
 * 0xFF000000 overflows Int, so the Long literal narrows to the alpha-only bit pattern; or-ing it
 * sets alpha to 0xFF, e.g. 0x1A2B3C becomes 0xFF1A2B3C.
 */
private const val OPAQUE = 0xFF000000.toInt()

/** Provides the appearance and a Material theme built from its tokens; shapes stay stock. */
@Composable
fun RelayTheme(
    appearance: Appearance = Appearance.of(isSystemInDarkTheme()),
    content: @Composable () -> Unit,
) {
    // Provided outside MaterialTheme so content sees the same appearance the colour scheme was
    // built from.
    CompositionLocalProvider(LocalAppearance provides appearance) {
        MaterialTheme(
            colorScheme = colorScheme(appearance),
            typography = RelayTypography,
            content = {
                // Stock components must not invent their own content colour; the token ink is the default.
                CompositionLocalProvider(LocalContentColor provides Palette.ink, content = content)
            },
        )
    }
}
