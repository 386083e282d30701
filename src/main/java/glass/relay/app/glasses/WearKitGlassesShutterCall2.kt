/*
 * Forwards each shutter message to the glasses' log.
 */
package glass.relay.app.glasses

internal class WearKitGlassesShutterCall2(private val glasses: WearKitGlasses) : (String) -> Unit {
    override fun invoke(message: String) {
        glasses.log(message)
    }
}
