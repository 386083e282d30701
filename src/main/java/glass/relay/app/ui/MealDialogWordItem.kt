/*
 * Shows a meal scale's word as plain text in a row, taking the text straight from scale.word.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import glass.relay.bridge.fitness.MealScale

internal class MealDialogWordItem(
    private val scale: MealScale,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
            Text(scale.word)
        }
}
