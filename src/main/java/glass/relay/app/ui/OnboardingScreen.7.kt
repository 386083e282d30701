package glass.relay.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import glass.relay.app.R
import glass.relay.bridge.steer.ControlKind

@Composable
fun BeatPoster(
    content: @Composable ColumnScope.() -> Unit,
    foot: @Composable ColumnScope.() -> Unit,
) {
    // Poster layout: weighted spacers (0.4 above, 0.6 below) place the content stack above center,
    // with spacedBy(24.dp) between content blocks and the foot below. Scrolls vertically when it doesn't fit.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // maxHeight is captured outside the scroll, where it is still the viewport height. Inside
        // verticalScroll the height is unbounded and could not be read.
        val minH = maxHeight
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = minH)
                    .padding(horizontal = localPageGutter.current.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.weight(0.4f))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    content()
                }
                // This fixed gap remains when content overflows and both weighted spacers shrink
                // to zero.
                Spacer(Modifier.height(32.dp))
                Spacer(Modifier.weight(0.6f))
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) { foot() }
            }
        }
    }
}

/** Setup link that leaves the glasses step and continues with the phone only. */
@Composable
fun EarbudsLink(onPhoneOnly: () -> Unit) {
    SetupLink(stringResource(R.string.onboarding_phone_only), "onboarding.glasses.phone_only", ControlKind.GO, onPhoneOnly)
}
