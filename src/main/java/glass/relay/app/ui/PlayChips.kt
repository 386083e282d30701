/*
 * Draws one chip per play option and highlights the one whose id matches chosen. A tap stores that
 * option's id in chosen, then builds a Play action from its kind and title, wraps it through
 * model.action under the PLAY chapter, and hands the result to model.controlled as
 * MeetControl.Play.
 */
package glass.relay.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import glass.relay.app.meet.FirstConversationModel
import glass.relay.bridge.diagnostics.MeetControl
import glass.relay.bridge.meet.MeetAction
import glass.relay.bridge.meet.MeetChapter
import glass.relay.bridge.meet.MeetPlayOption
import glass.relay.bridge.steer.ControlKind

/**
 * One chip per play option; tapping one marks it chosen and asks the model to
 * play it.
 */
@Composable
fun PlayChips(options: List<MeetPlayOption>, chosen: MutableState<String>, model: FirstConversationModel) {
    options.forEach { option ->
        Chip(
            label = option.title,
            // Compared by id, not by title.
            selected = chosen.value == option.id,
            tag = "meet.play.chip",
            kind = ControlKind.ANSWER,
            subtitle = option.why.ifEmpty { null },
            onClick = remember(chosen, option, model) {
                {
                    chosen.value = option.id
                    // The action carries the title while the highlight tracks the id, so two
                    // options sharing a title still highlight separately.
                    val play = MeetAction.Play(option.kind, option.title)
                    model.controlled(MeetControl.Play, model.action(play, MeetChapter.PLAY))
                }
            },
        )
    }
}
