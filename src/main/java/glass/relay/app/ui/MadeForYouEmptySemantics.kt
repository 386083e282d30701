/*
 * A semantics block that adds no properties to its receiver.
 */
package glass.relay.app.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object MadeForYouEmptySemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) = Unit
}
