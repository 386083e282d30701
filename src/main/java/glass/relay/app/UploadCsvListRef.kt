package glass.relay.app

import glass.relay.app.conversation.ConversationHub
import org.json.JSONObject

class UploadCsvListRef(private val hub: ConversationHub) :
    suspend ((String) -> JSONObject?, String, ByteArray) -> String {
    /**
     * The builder, name and bytes reach hub.uploadCsvList unchecked; its String result is
     * returned.
     */
    override suspend fun invoke(build: (String) -> JSONObject?, name: String, bytes: ByteArray) =
        hub.uploadCsvList(build, name, bytes)
}
