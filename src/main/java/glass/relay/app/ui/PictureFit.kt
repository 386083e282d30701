package glass.relay.app.ui

import glass.relay.bridge.conversation.SecretText

/**
 * The result of reading a picture.
 */
internal sealed class PictureFit {

    /** The text read from the picture. */
    class Fitted(val value: SecretText) : PictureFit()

    /** The picture could not be read as a fit. */
    data object TooBusy : PictureFit()
}
