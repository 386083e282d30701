package glass.relay.app.ui

import androidx.annotation.StringRes
import glass.relay.app.R

/**
 * What the picture screen shows, each state with the string resource it displays.
 */
internal enum class PictureStatus(@get:StringRes val words: Int) {
    /** No picture picked yet. */
    Empty(R.string.secret_pick_screenshot),

    /** A picture is being read. */
    Loading(R.string.secret_reading),

    /** A picture was read and its text is ready. */
    Chosen(R.string.secret_chosen),

    /**
     * Shown with the too-busy wording, not a message matching this name.
     */
    NotASquare(R.string.secret_too_busy),

    /**
     * The picture could not be read.
     */
    Unreadable(R.string.secret_unreadable),
}
