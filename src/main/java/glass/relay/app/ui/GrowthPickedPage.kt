package glass.relay.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import glass.relay.app.R

/**
 * Decodes one page the photo picker handed back and stages it.
 * At the maximum the decoded page is discarded.
 */
internal suspend fun takePickedPage(
    context: Context,
    most: Int,
    uri: Uri,
    fault: MutableState<String?>,
    pages: MutableState<List<Prepared>>,
) {
    val decoded = preparePickedPage(context, uri)
    when {
        // A page that can't be decoded sets the fault and leaves the pages unchanged.
        decoded == null -> {
            fault.value = context.getString(R.string.fitness_couldnt_open_photo)
        }
        // At or over most, the page is dropped without any fault.
        pages.value.size >= most -> Unit
        else -> pages.value = pages.value + decoded
    }
}
