package glass.relay.bridge.conversation

import glass.relay.bridge.link.RelayEnvelope
import org.json.JSONArray
import org.json.JSONObject

/**
 * The talk-channel state the daemon owns and pushes via `talk.state`:
 * language, voice and personality plus the lists offered for each.
 */
data class TalkState(
    val language: String = "en",
    val voice: String = "",
    val personality: String = "",
    val personalities: List<TalkPersonality> = emptyList(),
    val languages: List<TalkLanguage> = emptyList(),
    val voices: List<TalkVoice> = emptyList(),
    val mailAddress: String? = null,
) {
    /** Language is offered as a user setting only when at least two exist. */
    val offersLanguages: Boolean get() = languages.size > 1

    /** The voices offered for the current language. */
    val voicesForCurrentLanguage: List<TalkVoice>
        get() = voices.filter { it.language == language }

    /**
     * Voice is offered as a user setting only when a voice exists for the
     * current language.
     */
    val offersVoices: Boolean get() = voicesForCurrentLanguage.isNotEmpty()

    /** The display name of the voice currently in effect, matched by id within the current language. */
    val currentVoiceName: String?
        get() = voices.firstOrNull { it.id == voice && it.language == language }?.name

    /** The display name of the active language, or the raw tag when not in the list. */
    val currentLanguageName: String
        get() = languages.firstOrNull { it.tag == language }?.name ?: language

    /**
     * Optimistically choosing a language: switch the shown language, and keep the
     * current voice only if it also exists for the new language, otherwise clear it.
     * Returns the state + the `talk.set` payload to send.
     */
    fun choosingLanguage(tag: String): Pair<TalkState, JSONObject> {
        // Voice ids only count within a language. The current voice survives only if the same id
        // exists under the new tag; otherwise "" is sent to clear it. Example: voice "a" exists
        // only for "en", so switching to "de" sends voice "".
        val keptVoice = if (voices.any { it.id == voice && it.language == tag }) voice else ""
        val next = copy(language = tag, voice = keptVoice)
        return next to JSONObject().put("language", next.language).put("voice", next.voice)
    }

    /** Optimistically choosing a voice within the current language. */
    fun choosingVoice(id: String): Pair<TalkState, JSONObject> {
        // The id is not checked against the current language. currentVoiceName stays null unless
        // the id exists for it.
        val next = copy(voice = id)
        return next to JSONObject().put("language", next.language).put("voice", next.voice)
    }

    /**
     * Offered only when a paired daemon advertised more than one personality.
     */
    val offersPersonalities: Boolean get() = personalities.size > 1

    /** The advertised personality currently in effect, by id. */
    val currentPersonality: TalkPersonality?
        get() = personalities.firstOrNull { it.id == personality }

    /**
     * Whether the picker should show: more than one advertised
     * personality and the user hasn't chosen yet ([chosen] reflects the
     * [TalkPersonality.CHOSEN_KEY] marker).
     */
    fun asksPersonality(chosen: Boolean): Boolean = offersPersonalities && !chosen

    /**
     * Optimistically choosing a personality.
     * Returns the state + the `talk.set` payload to send.
     */
    fun choosing(personality: String): Pair<TalkState, JSONObject> {
        // Language and voice are resent unchanged, so this talk.set payload always carries the
        // full selection, not just the personality.
        val next = copy(personality = personality)
        return next to JSONObject()
            .put("language", next.language)
            .put("voice", next.voice)
            .put("personality", next.personality)
    }

    companion object {
        const val STATE = "talk.state"
        const val SET = "talk.set"

        /** Decodes a `talk.state` envelope; null when it isn't one we understand. */
        fun decode(envelope: RelayEnvelope): TalkState? {
            // The wrong type, a missing payload object or an empty language rejects the whole
            // envelope. No partial state is built.
            if (envelope.type != STATE) return null
            val payload = envelope.payloadObject() ?: return null
            val language = payload.optString("language", "").takeIf { it.isNotEmpty() } ?: return null
            val personalities = buildList {
                val array = payload.optJSONArray("personalities") ?: JSONArray()
                for (index in 0 until array.length()) {
                    // Non-object entries and entries with an empty id are skipped. A missing name
                    // falls back to the id, and pitch and sample fall back to "".
                    val entry = array.optJSONObject(index) ?: continue
                    val id = entry.optString("id", "").takeIf { it.isNotEmpty() } ?: continue
                    add(
                        TalkPersonality(
                            id = id,
                            boxName = entry.optString("name", "").ifEmpty { id },
                            boxPitch = entry.optString("pitch", ""),
                            boxSample = entry.optString("sample", ""),
                        )
                    )
                }
            }
            val languages = buildList {
                val array = payload.optJSONArray("languages") ?: JSONArray()
                for (index in 0 until array.length()) {
                    val entry = array.optJSONObject(index) ?: continue
                    // Same rules as personalities: entries without a tag are dropped, and the name
                    // defaults to the tag.
                    val tag = entry.optString("tag", "").takeIf { it.isNotEmpty() } ?: continue
                    add(TalkLanguage(tag, entry.optString("name", "").ifEmpty { tag }))
                }
            }
            // The current language must be in the offered list even if the daemon omitted it.
            val languagesWithCurrent =
                if (languages.any { it.tag == language }) languages else languages + TalkLanguage(language, language)
            val voices = buildList {
                val array = payload.optJSONArray("voices") ?: JSONArray()
                for (index in 0 until array.length()) {
                    val entry = array.optJSONObject(index) ?: continue
                    val id = entry.optString("id", "").takeIf { it.isNotEmpty() } ?: continue
                    // A voice without a language tag is dropped, because voices are only ever
                    // matched within one language.
                    val voiceLanguage = entry.optString("language", "").takeIf { it.isNotEmpty() } ?: continue
                    add(TalkVoice(id, entry.optString("name", "").ifEmpty { id }, voiceLanguage))
                }
            }
            // Voice and personality may stay "" here. mailAddress is kept only when it is a string
            // containing '@' after trimming; otherwise it is null.
            return TalkState(
                language = language,
                voice = payload.optString("voice", ""),
                personality = payload.optString("personality", ""),
                personalities = personalities,
                languages = languagesWithCurrent,
                voices = voices,
                mailAddress = (payload.opt("mail_address") as? String)?.trim()?.takeIf { it.contains('@') },
            )
        }
    }
}
