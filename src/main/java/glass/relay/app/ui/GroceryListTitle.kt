/*
 * Renders the given grocery list's title as headline-styled ink text inside a lazy list item,
 * holding only the list passed at construction.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import glass.relay.bridge.fitness.FitnessGroceryList

internal class GroceryListTitle(private val current: FitnessGroceryList) {
@Composable
    fun Content(item: LazyItemScope) {
        Text(
            current.title,
            color = Palette.ink,
            style = RelayType.headline,
        )
    }
}
