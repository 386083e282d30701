/*
 * Wraps a chip composable so anything it reads from LocalAppearance resolves to the supplied
 * appearance.
 */
package glass.relay.app.steer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import glass.relay.app.ui.LocalAppearance
import glass.relay.bridge.design.Appearance

/** Renders the chip view under the given appearance. */
@Composable
private fun ThemedChip(appearance: Appearance, chipView: @Composable () -> Unit) {
    CompositionLocalProvider(LocalAppearance provides appearance) { chipView() }
}
