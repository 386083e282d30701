package glass.relay.app.ui

import androidx.compose.runtime.Composable
import glass.relay.bridge.accounts.Said

/** [said] for this line. */
@Composable
fun Said.said(): String = said(this)
