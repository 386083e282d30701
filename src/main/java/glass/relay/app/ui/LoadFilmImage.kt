package glass.relay.app.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Decodes frame [seq] of the film through [frameOf]. */
internal suspend fun loadFilmImage(frameOf: (Int) -> ImageBitmap, seq: Int): ImageBitmap {
    // Runs frameOf on the caller's context. Suspending adds no thread switch.
    return frameOf(seq)
}
