/*
 * Renders an email body as a single plain Text, styled with the shared ink colour and body type.
 */
package glass.relay.app.viewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import glass.relay.app.ui.Palette
import glass.relay.app.ui.RelayType

/** The body is rendered as plain text. */
internal class MailBodyText(private val body: String) {
    @Composable
    operator fun invoke() =
        Text(text = body, color = Palette.ink, style = RelayType.body)
}
