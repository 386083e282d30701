/*
 * Renders one fitness program as a list card, with its name as a headline.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import glass.relay.bridge.fitness.FitnessProgram

@Composable
internal fun LazyItemScope.ProgramItem(program: FitnessProgram) {
    Card {
        Text(program.name, style = RelayType.headline, color = Palette.ink)
        // The note row is left out entirely when the program's note is null.
        program.note?.let { Note(it) }
    }
}
