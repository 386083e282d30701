package glass.relay.bridge.report

import glass.relay.bridge.account.AccountEndpoint
import glass.relay.bridge.account.HttpRequest
import glass.relay.bridge.conversation.ConversationLine
import glass.relay.bridge.conversation.Speaker
import glass.relay.bridge.jobs.DoneCard
import org.json.JSONObject

/**
 * Everything about building an `ai_reports` submission that is not the network itself.
 */
object AiReport {
    const val PLATFORM = "android"

    /**
     * Length limits, in code points, for the fields sent.
     */
    const val ANSWER_MAX = 20_000
    const val NOTE_MAX = 2_000
    const val ANSWER_ID_MAX = 128
    const val BOX_ID_MAX = 64
    const val APP_VERSION_MAX = 32

    /**
     * What to report off a settled box line or a card line, or null when the line is not reportable.
     */
    fun subject(line: ConversationLine): AiReportSubject? = when (line.speaker) {
        Speaker.Box -> {
            // A box line is reportable only once settled and non-blank; without a seq it is sent
            // without an id.
            val answer = line.text.takeIf { line.settled && it.isNotBlank() }
            if (answer == null) null else AiReportSubject(answer = answer, answerId = line.seq?.let { "seq:$it" })
        }
        Speaker.Card -> line.card?.let { card ->
            val shown = listOf(card.title, card.text)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
            // Shown text and raw text are split by a blank line: title A, blank text and raw x
            // give A, an empty line, then x.
            listOf(shown, card.raw.trim())
                .filter { it.isNotEmpty() }
                .joinToString("\n\n")
                .takeIf { it.isNotBlank() }
                ?.let { AiReportSubject(answer = it, answerId = "card:${card.id}") }
        }
        // The user's own lines and work lines are never reported.
        Speaker.You, Speaker.Work -> null
    }

    /**
     * What to report off a done card, or null when it has no text.
     */
    fun subject(card: DoneCard): AiReportSubject? {
        // Nulls and blank fields drop out; the rest keep this order.
        val parts = listOfNotNull(card.title, card.summary, card.delivered, card.notDone, card.needsYou)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        return AiReportSubject(
            answer = parts.joinToString("\n\n"),
            answerId = card.id.trim().ifEmpty { null }?.let { "done:$it" },
        )
    }

    /**
     * Clip to [max] characters without splitting one.
     *
     * Counts code points, not UTF-16 units, so a surrogate pair is never cut in half.
     */
    fun clip(s: String, max: Int): String {
        // Example: "a😀b" is 4 UTF-16 units but 3 code points; clipping to 2 gives "a😀".
        if (s.codePointCount(0, s.length) <= max) return s
        return s.substring(0, s.offsetByCodePoints(0, max))
    }

    private fun fits(value: String, max: Int): Boolean = value.codePointCount(0, value.length) <= max

    /**
     * Build the request body.
     *
     * Optional fields that are missing or blank are omitted rather than sent empty.
     */
    fun body(
        subject: AiReportSubject,
        reason: AiReportReason,
        note: String?,
        boxId: String?,
        appVersion: String?,
    ): JSONObject {
        // Platform, reason and answer are always sent; the answer is clipped to 20,000 code
        // points.
        val json = JSONObject()
            .put("platform", PLATFORM)
            .put("reason", reason.wire)
            .put("answer", clip(subject.answer, ANSWER_MAX))
        appVersion?.trim()?.takeIf { it.isNotEmpty() }?.let {
            json.put("app_version", clip(it, APP_VERSION_MAX))
        }
        // Ids over their limit are omitted, not clipped, unlike the free-text fields.
        boxId?.trim()?.takeIf { it.isNotEmpty() && fits(it, BOX_ID_MAX) }?.let { json.put("box_id", it) }
        note?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("note", clip(it, NOTE_MAX)) }
        subject.answerId?.trim()?.takeIf { it.isNotEmpty() && fits(it, ANSWER_ID_MAX) }
            ?.let { json.put("answer_id", it) }
        return json
    }

    /**
     * The POST that lands the report.
     *
     * Uses a bearer the caller already holds: this function neither refreshes nor guesses one.
     */
    fun insert(endpoint: AccountEndpoint, accessToken: String, body: JSONObject): HttpRequest = HttpRequest(
        method = "POST",
        url = "${endpoint.url.trimEnd('/')}/rest/v1/ai_reports",
        headers = mapOf(
            "apikey" to endpoint.anonKey,
            "Authorization" to "Bearer $accessToken",
            "Content-Type" to "application/json",
            "Prefer" to "return=minimal",
        ),
        body = body.toString(),
    )

    /** What one status entitles the caller to do next. */
    fun step(status: Int, retried: Boolean): AiReportStep = when {
        // Any 2xx counts as sent.
        status in 200..299 -> AiReportStep.Sent
        // A 401 earns one refresh and retry; a second 401 fails.
        status == 401 && !retried -> AiReportStep.RefreshAndRetry
        else -> AiReportStep.Failed
    }
}
