package glass.relay.app.ui

import glass.relay.bridge.day.DayArchive

/**
 * The gesture of opening one search hit.
 *
 * @constructor
 *
 * @param openHit Opens a hit
 * @param hit The hit
 */
internal class HitOpenAction(
    private val openHit: (DayArchive.Hit) -> Unit,
    private val hit: DayArchive.Hit,
) : () -> Unit {
    /** Opens the hit. */
    override fun invoke() = openHit(hit)
}
