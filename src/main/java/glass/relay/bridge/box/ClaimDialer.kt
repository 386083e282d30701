package glass.relay.bridge.box

/**
 * The one operation the claim pipeline needs: ask the box in [record], using [accessToken], and get
 * back one of the closed set of [BoxClaimOutcome]s.
 */
internal interface ClaimDialer {
    /**
     * Suspends for one ask; the outcome comes from a closed set.
     */
    suspend fun ask(record: BoxRecord, accessToken: String): BoxClaimOutcome
}
