/*
 * Supplies a LazyItemScope lambda that adds vertical space as its own item in a lazy list.
 */
package glass.relay.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * heightIn sets only a 16dp minimum, so the spacer may grow taller if its incoming constraints
 * require more height.
 */
internal val SixteenDpSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.heightIn(min = 16.dp)) }
