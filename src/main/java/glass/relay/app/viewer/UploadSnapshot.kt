/*
 * Uploads a bitmap through the hub and returns the hub's snapshot string.
 */
package glass.relay.app.viewer

import android.graphics.Bitmap
import glass.relay.app.conversation.ConversationHub

internal suspend fun uploadSnapshot(hub: ConversationHub, picture: Bitmap): String {
    return hub.uploadNoteSnapshot(picture)
}
