/*
 * A shared function object that always returns null.
 */
package glass.relay.app.glasses

internal object WearKitGlassesNoOp4 : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
