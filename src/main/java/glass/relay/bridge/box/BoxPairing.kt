package glass.relay.bridge.box

/**
 * Where this box is within the pairing lifecycle.
 *
 * Derived from the stored address and token rather than stored itself, so there is no separate
 * "is paired" flag that could drift from them.
 */
sealed class BoxPairing {
    /** Neither an address nor a token is stored. */
    data object Unpaired : BoxPairing()

    /** Address and token both exist. The only state [canDial] holds in. */
    data object Paired : BoxPairing()

    /**
     * One half exists without the other. [canDial] is false: a token with no address has nowhere to
     * go, and an address with no token cannot authenticate.
     */
    data class Broken(val missing: Half) : BoxPairing()

    /** Which half of a pairing is absent. */
    enum class Half { Address, Token }

    /** Whether this state may attempt to connect; true only for [Paired]. */
    val canDial: Boolean get() = this == Paired

    /**
     * Classification is rebuilt from the two stored strings on every call, so no state is cached
     * here.
     */
    companion object {
        /**
         * Classify from the stored address and token. A blank string and an absent one are treated
         * the same.
         */
        fun of(address: String?, token: String?): BoxPairing {
            // Only null and "" count as absent; a whitespace-only address or token counts as
            // present.
            val hasAddress = !address.isNullOrEmpty()
            val hasToken = !token.isNullOrEmpty()
            return when {
                hasAddress && hasToken -> Paired
                !hasAddress && !hasToken -> Unpaired
                // Reached only when exactly one half is present, so the address alone tells which
                // half is missing.
                hasAddress -> Broken(Half.Token)
                else -> Broken(Half.Address)
            }
        }
    }
}
