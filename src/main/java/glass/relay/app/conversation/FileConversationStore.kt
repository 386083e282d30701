package glass.relay.app.conversation

import glass.relay.app.telemetry.Diag
import glass.relay.bridge.conversation.ConversationStore

import java.io.File

/**
 * The conversation, on the phone's own storage.
 */
internal class FileConversationStore(private val file: File) : ConversationStore {

    override fun load(): String? = try {
        if (file.exists()) file.readText() else null
    } catch (e: Exception) {
        // An unreadable store reads as no conversation.
        null
    }

    override fun save(text: String) {
        try {
            // Writes beside the store first, so a failed write leaves the old conversation whole.
            val next = File(file.parentFile, "${file.name}.tmp")
            next.writeText(text)
            if (!next.renameTo(file)) {
                // The rename failed: write the file in place instead.
                file.writeText(text)
            }
        } catch (e: Exception) {
            // Failures are only logged. The caller is never told that the save did not happen.
            Diag.w("RelayConversation", "could not keep the conversation: ${e.message}")
        }
    }
}
