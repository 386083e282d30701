package glass.relay.app.push

import android.content.Context

/**
 * An object with no fields, so calling it holds nothing.
 */
object FcmStart {

    /// Nothing is started here in this build.
    fun begin(context: Context) {
    }
}
