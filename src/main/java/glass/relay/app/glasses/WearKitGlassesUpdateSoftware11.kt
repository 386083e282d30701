/*
 * Forwards each progress value from the update stream to the onProgress callback.
 */
package glass.relay.app.glasses

import io.reactivex.rxjava3.functions.Consumer

internal class WearKitGlassesUpdateSoftware11(private val onProgress: (Int) -> Unit) : Consumer<Int> {
    override fun accept(it: Int) { onProgress(it) }
}
