/*
 * Names the two ways a box endpoint is reached: directly or through a relay.
 */
package glass.relay.bridge.link

enum class BoxRoute { Direct, Relay }
