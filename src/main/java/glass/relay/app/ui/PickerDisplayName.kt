package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The picked file's display name, read off the main thread. */
internal suspend fun pickerDisplayName(context: Context, uri: Uri): String =
    withContext(Dispatchers.IO) { displayName(context, uri) }
