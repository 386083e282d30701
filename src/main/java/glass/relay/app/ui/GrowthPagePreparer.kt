package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes and scales a picked page off the main thread, ready to upload.
 * Null when the image couldn't be opened or decoded.
 */
internal suspend fun preparePickedPage(context: Context, uri: Uri): Prepared? =
    withContext(Dispatchers.IO) { prepare(context, uri, 1600) }
