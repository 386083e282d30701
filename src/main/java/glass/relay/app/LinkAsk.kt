package glass.relay.app

import glass.relay.bridge.box.PairingLink

/**
 * A sealed class lets a when over these cases be checked as exhaustive.
 * The same asks as [LinkAsk] in LinkAsks.kt, which the app shows; this copy stands under its own name.
 */
sealed class LinkAskCase {
    data class Redeem(val seed: String) : LinkAskCase()

    data object CutOff : LinkAskCase()

    data class Pair(val link: PairingLink) : LinkAskCase()

    data object Paired : LinkAskCase()

    data object PairFailed : LinkAskCase()
}
