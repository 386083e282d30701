package glass.relay.app.ui

import glass.relay.app.RelayApplication
import glass.relay.bridge.conversation.CardPreview

/** The ticket for a pad preview card. */
suspend fun previewTicket(app: RelayApplication, preview: CardPreview.Pad): Ticket? =
  ticket(app, preview)
