/*
 * Captures the stage's picture, uploads it off the main thread, and edits the note so it carries
 * the returned snapshot text.
 */
package glass.relay.app.viewer

import glass.relay.app.conversation.ConversationHub
import glass.relay.bridge.viewer.ViewerNotes
import glass.relay.bridge.work.WorkNote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveNote(stage: ViewerStage, hub: ConversationHub, note: WorkNote) {
    val image = stage.picture() ?: return
    // Any upload failure quietly drops the edit.
    val text = runCatching { withContext(Dispatchers.IO) { uploadSnapshot(hub, image) } }.getOrNull() ?: return
    act(hub, ViewerNotes.edit(note.copy(snapshot = text)))
}
