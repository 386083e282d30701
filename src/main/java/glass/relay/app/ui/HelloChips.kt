package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.steer.ControlKind

/**
 * One chip per name. A chip reads as chosen once a name is settled and the
 * model shows that name; tapping it chooses the name.
 */
@Composable
fun HelloChips(names: List<String>, model: FirstConversationModel, settled: State<String?>) {
    names.forEach { name ->
        val settledHere = settled.value?.let { model.helloShows(name) } ?: false
        Chip(
            label = name,
            selected = settledHere,
            tag = "meet.hello.name",
            kind = ControlKind.ANSWER,
            onClick = remember(model, name) { { model.chooseName(name) } },
        )
    }
}
