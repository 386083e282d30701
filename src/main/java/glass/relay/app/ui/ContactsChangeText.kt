/*
 * Stores a parameterless composable that shows the contacts_change string in Palette.ink using the
 * RelayType.body style.
 */
package glass.relay.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import glass.relay.app.R

internal val ContactsChangeText: @Composable () -> Unit = { Text(stringResource(R.string.contacts_change), color = Palette.ink, style = RelayType.body) }
