/*
 * Holds one weight reading in kilograms, timed in epoch milliseconds, with its source.
 */
package glass.relay.bridge.fitness

data class HealthWeightSample(val id: String, val kg: Double, val atMs: Long, val source: String)
