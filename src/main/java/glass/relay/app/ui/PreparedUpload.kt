package glass.relay.app.ui

import android.content.Context
import android.net.Uri

/** Prepares the picked image for upload at size 1600. */
class PreparedUpload(private val context: Context, private val uri: Uri) {
    /**
     * Each call runs prepare again, and nothing is kept between calls.
     */
    fun prepared(): Prepared? = prepare(context, uri, 1600)
}
