/*
 * Passes straight through to app.readCreditsSpent and suspends until its Boolean returns.
 */
package glass.relay.app.meet

suspend fun FirstConversationModel.readCreditsSpentNow(): Boolean = app.readCreditsSpent()
