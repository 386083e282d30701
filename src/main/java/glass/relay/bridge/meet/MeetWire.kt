package glass.relay.bridge.meet

import glass.relay.bridge.redeem.OwnerName

import org.json.JSONObject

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
        .put("context", context(chapter, facts, number, splitsVideo, email))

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
