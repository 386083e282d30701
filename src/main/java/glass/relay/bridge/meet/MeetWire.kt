package glass.relay.bridge.meet

import glass.relay.bridge.redeem.OwnerName

import org.json.JSONObject
import java.net.URI

/**
 * The JSON payloads the phone sends for the introduction. Pure JSON building,
 * so the contract can be tested without a socket.
 */
object MeetWire {

    /**
     * "computer" is always sent. "owner_name" and "language" are left out entirely, never sent as
     * null, when they do not resolve.
     */
    fun prepare(computer: String, ownerName: String? = null, language: String? = null): JSONObject {
        val out = JSONObject().put("computer", computer)
        // The owner name rides along only when [OwnerName] yields one.
        OwnerName.of(ownerName)?.let { out.put("owner_name", it) }
        // The language rides along only when [MeetLanguage] resolves it.
        MeetLanguage.of(language)?.let { out.put("language", it) }
        return out
    }

    /**
     * The chapter goes out under "id" here but under "chapter" in event and action payloads.
     */
    fun chapter(
        chapter: MeetChapter,
        facts: MeetFacts,
        number: String? = null,
        splitsVideo: Boolean = true,
        email: String? = null,
    ): JSONObject = JSONObject()
        .put("id", chapter.wire)
        .put("context", chapter.context(facts, number, splitsVideo, email))

    fun event(chapter: MeetChapter, event: MeetEvent): JSONObject = JSONObject()
        .put("chapter", chapter.wire)
        .put("kind", event.kind)
        .put("data", event.data)

    /**
     * The action goes out by its name, not by a wire value as chapters and outcomes do.
     */
    fun action(chapter: MeetChapter, action: MeetAction): JSONObject = JSONObject()
        .put("chapter", chapter.wire)
        .put("action", action.name)
        .put("data", action.data)

    fun end(outcome: MeetEnd): JSONObject = JSONObject().put("outcome", outcome.wire)

    /** The interaction mode payload. */
    fun mode(mode: MeetMode): JSONObject = JSONObject().put("mode", mode.wire)
}

/** The chapter's analytics context: the whole context is exactly this map, so a property
 * that is not here cannot reach the wire.
 *
 * `number` rides along only when the caller supplies it; `calls` carries a null `number`
 * without. `video_chapter` is set on the glasses chapter only when [splitsVideo] is on, the
 * glasses film video and the video chapter applies (see [applies]). */
fun MeetChapter.context(facts: MeetFacts, number: String? = null, splitsVideo: Boolean = true, email: String? = null): JSONObject =
    when (this) {
        // The model key is always present: without glasses it carries JSON null rather than being
        // left out.
        MeetChapter.GLASSES -> JSONObject().put("model", facts.glasses?.meetWire ?: JSONObject.NULL).put("video", facts.filmsVideo).apply {
            if (splitsVideo && facts.filmsVideo && MeetChapter.VIDEO.applies(facts)) put(VIDEO_CHAPTER_KEY, true)
        }
        // Only the model rides along.
        MeetChapter.VIDEO -> JSONObject().put("model", facts.glasses?.meetWire ?: JSONObject.NULL)
        // The number key is always present, as JSON null when no number is supplied.
        MeetChapter.CALLS -> JSONObject().put("number", number ?: JSONObject.NULL).apply {
            // Tags this event when the email chapter was drawn too.
            if (MeetChapter.EMAIL in facts.drawn) put(EMAIL_CHAPTER_KEY, true)
        }
        MeetChapter.EMAIL -> JSONObject().apply {
            // Only the shown form of the address goes out; without one the context is empty.
            MeetEmail.shown(email)?.let { put("email", it) }
        }
        else -> JSONObject()
    }

/**
 * Trimmed text, or null when absent or blank, so "  " becomes null.
 */
internal fun nonEmpty(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A value that is not a string, such as a number or JSON null, gives null rather than being
 * converted.
 */
internal fun JSONObject.str(name: String): String? = opt(name) as? String

internal fun JSONObject.text(name: String): String? = nonEmpty(str(name))

/**
 * Non-string and blank entries are dropped and the rest trimmed; a missing or non-array value
 * gives an empty list.
 */
internal fun JSONObject.strings(name: String): List<String> =
    optJSONArray(name)?.let { arr -> (0 until arr.length()).mapNotNull { nonEmpty(arr.opt(it) as? String) } }
        ?: emptyList()

internal fun JSONObject.objects(name: String): List<JSONObject> =
    optJSONArray(name)?.let { arr -> (0 until arr.length()).mapNotNull { arr.opt(it) as? JSONObject } }
        ?: emptyList()

internal fun parsed(raw: String): URI? = try { URI(raw) } catch (_: Exception) { null }

/** The trimmed [raw] if it is an http or https URL, otherwise null. */
internal fun webUrl(raw: String?): String? {
    val url = nonEmpty(raw) ?: return null
    val uri = parsed(url)
    // A URI without a scheme gives null. The scheme is compared case-insensitively, but the
    // trimmed input is returned with its case unchanged.
    val scheme = uri?.scheme?.lowercase() ?: return null
    return if (scheme == "https" || scheme == "http") url else null
}

const val EMAIL_CHAPTER_KEY = "email_chapter"

const val VIDEO_CHAPTER_KEY = "video_chapter"
