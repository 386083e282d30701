/*
 * Holds one install permission as plain values, with `isNew` defaulting to false.
 */
package glass.relay.bridge.life

data class InstallPermission(
    val scope: String,
    val grants: String,
    val reason: String,
    val isNew: Boolean = false
)
