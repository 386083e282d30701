package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import glass.relay.bridge.people.ConsentBasis

/** The name of a consent basis, in ink and body style. */
@Composable
private fun BasisLabel(basis: ConsentBasis) {
    Text(text = basisName(basis), color = Palette.ink, style = RelayType.body)
}
