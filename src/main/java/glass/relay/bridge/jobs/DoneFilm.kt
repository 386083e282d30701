/*
 * Plain data held in a DoneCard's optional film field; speed defaults to 8, lists to empty.
 */
package glass.relay.bridge.jobs

data class DoneFilm(
    val frames: Int,
    val offsetsMs: List<Long> = emptyList(),
    val coversS: Int = 0,
    val speed: Int = 8,
    val speeds: List<Int> = emptyList(),
)
