package glass.relay.app

import glass.relay.bridge.box.PairingLink

/**
 * A sealed class lets a when over these cases be checked as exhaustive.
 */
sealed class LinkAsk {
    data class Redeem(val seed: String) : LinkAsk()

    data object CutOff : LinkAsk()

    data class Pair(val link: PairingLink) : LinkAsk()

    data object Paired : LinkAsk()

    data object PairFailed : LinkAsk()
}
