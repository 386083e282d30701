/*
 * The blocked poster gets the same optional choice: an earbuds link running onPhoneOnly when
 * offersEarbuds is true, and nothing otherwise.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** The blocked poster's choices. */
@Composable
internal fun ColumnScope.BlockedChoices(offersEarbuds: Boolean, onPhoneOnly: () -> Unit) =
    with(GlassesPosterEarbudsLinkLast(offersEarbuds, onPhoneOnly)) { invoke() }

private class GlassesPosterEarbudsLinkLast(
    private val offersEarbuds: Boolean,
    private val onPhoneOnly: () -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke() {
        if (offersEarbuds) EarbudsLink(onPhoneOnly)
  }
}
