package glass.relay.bridge.glasses

/**
 * One link of a transfer-failure chain, reduced to what [PullWhy] classifies on: its
 * fully-qualified [className] and, when the link has one, its transfer [code].
 */
data class PullLink(val className: String, val code: Int? = null)
