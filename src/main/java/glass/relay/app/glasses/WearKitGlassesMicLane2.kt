/*
 * Adapts a reason string into a single call to the glasses' log.
 */
package glass.relay.app.glasses

internal class WearKitGlassesMicLane2(private val glasses: WearKitGlasses) : (String) -> Unit {
    override fun invoke(reason: String) {
        glasses.log(reason)
    }

}
