/*
 * A private holder's ColumnScope invoke adds the earbuds link, which runs onPhoneOnly, only when
 * offersEarbuds is true. Otherwise the unanswered poster shows no choices.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The unanswered poster's choices. */
@Composable
internal fun ColumnScope.UnansweredChoices(offersEarbuds: Boolean, onPhoneOnly: () -> Unit) =
    with(GlassesPosterEarbudsLink(offersEarbuds, onPhoneOnly)) { invoke() }

private class GlassesPosterEarbudsLink(
    private val offersEarbuds: Boolean,
    private val onPhoneOnly: () -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke() {
        if (offersEarbuds) EarbudsLink(onPhoneOnly)
  }
}
