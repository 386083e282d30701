package glass.relay.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import glass.relay.bridge.fitness.FitnessScan
import glass.relay.bridge.fitness.ScanPosterContent

/** Render the poster, optionally wearing the scanned portrait. */
private suspend fun renderScanShareSheetPicture(
    context: Context,
    scan: FitnessScan,
    words: PosterWords,
    includePhoto: MutableState<Boolean>,
    picture: MutableState<Bitmap?>,
): Bitmap? = ScanPosterArt.render(
    context,
    ScanPosterContent.of(scan),
    words,
    if (includePhoto.value) picture.value else null,
)
