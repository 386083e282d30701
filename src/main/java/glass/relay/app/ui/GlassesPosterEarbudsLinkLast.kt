package glass.relay.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class GlassesPosterEarbudsLinkLast(
    private val offersEarbuds: Boolean,
    private val onPhoneOnly: () -> Unit,
) {
  @Composable
  operator fun ColumnScope.invoke() {
        // Draws nothing unless earbuds are offered.
        if (offersEarbuds) EarbudsLink(onPhoneOnly)
  }
}
