package glass.relay.app.ui

import android.content.Context
import android.net.Uri

/** Load and prepare a picked photo for sending. */
private class PreparePicture(private val context: Context, private val uri: Uri) {
  /**
   * The result comes straight from prepare, null included.
   */
  fun invoke(): Prepared? = prepare(context, uri, 1280)
}
