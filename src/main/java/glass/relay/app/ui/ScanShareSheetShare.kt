package glass.relay.app.ui

import android.content.Context
import android.graphics.Bitmap

/** Share the drawn poster. */
private suspend fun shareScanPoster(
    context: Context,
    shown: Bitmap,
    title: String,
) {
    // The bitmap is handed on unchanged with the title.
    sharePoster(
        context,
        shown,
        title,
    )
}
