package glass.relay.bridge.conversation

import glass.relay.bridge.attach.Attachment
import org.json.JSONArray
import org.json.JSONObject

/** Whole-snapshot JSON codec for the on-device transcript store. */
object ConversationCodec {

    fun encode(snapshot: ConversationSnapshot): String {
        val lines = snapshot.lines.map { line ->
            val obj =
                JSONObject()
                    .put("id", line.id)
                    .put("speaker", line.speaker.name)
                    .put("text", line.text)
                    .put("at", line.at)
                    .put("settled", line.settled)
            // Written only when non-null; decode reads an absent key back as null, so a null seq
            // round-trips.
            line.seq?.let { obj.put("seq", it) }
            // Scope fields are optional and only written when set.
            if (line.target.isNotEmpty()) obj.put("target", line.target)
            if (line.job.isNotEmpty()) obj.put("job", line.job)
            // The last-read boundary (see ConversationLine.cut).
            if (line.cut) obj.put("cut", true)
            // Stored as the raw card string and re-parsed with CardLine.of on decode.
            line.card?.let { obj.put("card", it.raw) }
            // Each reaction is written only when set; an absent key decodes as null.
            line.reactions.relay?.let { obj.put("reactRelay", it) }
            line.reactions.you?.let { obj.put("reactYou", it) }
            // Attachments persist as their JSON form (see ConversationLine.attachments).
            if (line.attachments.isNotEmpty()) {
                obj.put("attachments", JSONArray(line.attachments.map { it.toJson() }))
            }
            // A photo the user said persists as its JSON form (see ConversationLine.photo).
            line.photo?.let { obj.put("photo", it.toJson()) }
            obj
        }
        // Decode reads schemaVersion back as-is and never compares it against anything.
        return JSONObject()
            .put("schemaVersion", snapshot.schemaVersion)
            .put("savedAtMs", snapshot.savedAtMs)
            .put("lines", JSONArray(lines))
            .toString()
    }

    /** Decode a snapshot; returns null on any malformed input. */
    fun decode(text: String): ConversationSnapshot? {
        // Required fields are read with get*, which throws when a key is absent or mistyped.
        // Speaker.valueOf also throws on an unknown name. Any such throw lands in the catch, so
        // one bad line discards the whole snapshot, unlike a bad card, which drops only its line.
        return try {
            val root = JSONObject(text)
            val readLines = root.getJSONArray("lines")
            val lines =
                (0 until readLines.length()).mapNotNull { index ->
                    val obj = readLines.getJSONObject(index)
                    val card =
                        if (obj.has("card")) {
                            // A card that does not parse drops the whole line.
                            CardLine.of(obj.getString("card")) ?: return@mapNotNull null
                        } else {
                            null
                        }
                    ConversationLine(
                        id = obj.getString("id"),
                        speaker = Speaker.valueOf(obj.getString("speaker")),
                        text = obj.getString("text"),
                        at = obj.getLong("at"),
                        settled = obj.getBoolean("settled"),
                        seq = if (obj.has("seq")) obj.getLong("seq") else null,
                        // Optional and defaulted when absent.
                        target = obj.optString("target", ""),
                        job = obj.optString("job", ""),
                        cut = obj.optBoolean("cut", false),
                        card = card,
                        reactions =
                            LineReactions(
                                relay = if (obj.has("reactRelay")) obj.getString("reactRelay") else null,
                                you = if (obj.has("reactYou")) obj.getString("reactYou") else null,
                            ),
                        // Optional: an absent photo decodes as none.
                        photo = SaidPhoto.decode(obj.opt("photo")),
                        // Optional: a missing array means no attachments, and an element that
                        // does not decode drops only that attachment, never the line.
                        attachments =
                            (obj.opt("attachments") as? JSONArray)?.let { array ->
                                (0 until array.length()).mapNotNull { i ->
                                    Attachment.fromJson(array.optJSONObject(i))
                                }
                            } ?: emptyList(),
                    )
                }
            ConversationSnapshot(
                lines = lines,
                savedAtMs = root.getLong("savedAtMs"),
                schemaVersion = root.getInt("schemaVersion"),
            )
        } catch (_: Exception) {
            null
        }
    }
}
