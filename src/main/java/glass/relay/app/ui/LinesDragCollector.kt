/*
 * Sets the shared dragged flag to true on any drag start seen in an interaction flow; nothing here
 * sets it back to false.
 */
package glass.relay.app.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class LinesDragCollector(private val dragged: MutableState<Boolean>) :
    FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        if (value is DragInteraction.Start) dragged.value = true
    }
}
