/*
 * Emits the header for one person card as a lazy-list item, running PersonHeader within the item
 * scope.
 */
package glass.relay.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import glass.relay.bridge.people.PersonCard

internal class PersonHeaderItem(private val card: PersonCard) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.run { PersonHeader(card) }
    }
}
