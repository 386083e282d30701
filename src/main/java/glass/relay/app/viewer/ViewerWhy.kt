package glass.relay.app.viewer

import glass.relay.bridge.viewer.ViewerSentence

/**
 * Sealed, so a when over these cases needs no else branch.
 */
sealed class ViewerWhy {
    // The named machine is asleep.
    data class Asleep(val machine: String) : ViewerWhy()

    // The reason is the given sentence.
    data class Said(val sentence: ViewerSentence) : ViewerWhy()
}
