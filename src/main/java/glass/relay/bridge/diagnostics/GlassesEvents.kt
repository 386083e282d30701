package glass.relay.bridge.diagnostics

import glass.relay.bridge.glasses.AIGlassesLink
import glass.relay.bridge.glasses.GlassesModel
import glass.relay.bridge.glasses.GlassesRefusal
import java.util.concurrent.CancellationException

/**
 * Records the glasses' link moves, connect attempts and commands as app events. Only ids, codes
 * and counts are recorded, never a name or an address.
 */
object GlassesEvents {

    /** The commands recorded under [AppEventKind.GlassesCmd]; [wire] is the event's name. */
    enum class Command(val wire: String) {
        FilesFetch("files.fetch"),
        Shutter("camera.shutter"),
        VideoStart("video.start"),
        VideoStop("video.stop"),
        PhotoTake("photo.take"),
    }

    /**
     * One step of reaching the glasses. A null [why] is an attempt beginning; otherwise it names
     * why the attempt ended or was cut, with the [stage] it failed in, the SDK's [status] and the
     * SDK's [retry] count. [heldElsewhere] says whether the phone held a link to them outside the SDK.
     */
    data class ConnectNote(
        val why: String?,
        val stage: String? = null,
        val status: Int? = null,
        val retry: Int? = null,
        val heldElsewhere: Boolean? = null,
    )

    /** Why a command failed: a [wire] word, the SDK's [code], and the work the glasses [held]. */
    data class Why(val wire: String, val code: Int? = null, val held: String? = null)

    /** The model id a glasses name belongs to, for the `model` field: "unknown" when none is recognised. */
    fun model(name: String?): String = GlassesModel.of(name)?.name?.lowercase() ?: "unknown"

    private val lock = Any()
    private var lastLink: AIGlassesLink? = null

    /** The link moved to [link]; the same link again (a battery or name change) records nothing. */
    fun linkMoved(link: AIGlassesLink, name: String?, events: AppEvents = AppEvents.shared) {
        val moved = synchronized(lock) { (lastLink != link).also { lastLink = link } }
        if (!moved) return
        events.record(
            kind = AppEventKind.Glasses,
            name = "link",
            fields = mapOf(
                "link" to AppEventValue.Id(link.name.lowercase()),
                "model" to AppEventValue.Id(model(name)),
            ),
        )
    }

    fun noteConnect(note: ConnectNote, events: AppEvents = AppEvents.shared) {
        val fields = mutableMapOf<String, AppEventValue>()
        note.why?.let { fields["why"] = AppEventValue.Id(id(it)) }
        note.stage?.let { fields["stage"] = AppEventValue.Id(id(it)) }
        note.status?.let { fields["status"] = AppEventValue.Whole(it.toLong()) }
        note.retry?.let { fields["retry"] = AppEventValue.Whole(it.toLong()) }
        note.heldElsewhere?.let { fields["held"] = AppEventValue.Flag(it) }
        val outcome = when (note.why) {
            null -> null
            "let_go" -> AppEventOutcome.Cancelled
            "no_pair", "no_permission" -> AppEventOutcome.Skipped
            else -> AppEventOutcome.Failed
        }
        events.record(kind = AppEventKind.Glasses, name = "connect", outcome = outcome, fields = fields)
    }

    /**
     * Runs [block] and records it as [command] with its time and outcome. A failure, returned or
     * thrown, is described by [why]; a thrown one is recorded and thrown on.
     */
    fun <T> command(
        command: Command,
        why: (Throwable) -> Why? = ::refusalWhy,
        events: AppEvents = AppEvents.shared,
        block: () -> Result<T>,
    ): Result<T> {
        val started = System.nanoTime()
        val result = try {
            block()
        } catch (e: Throwable) {
            done(command, e, why, started, events)
            throw e
        }
        done(command, result.exceptionOrNull(), why, started, events)
        return result
    }

    private fun done(command: Command, error: Throwable?, why: (Throwable) -> Why?, started: Long, events: AppEvents) {
        val ms = (System.nanoTime() - started) / 1_000_000
        val fields = mutableMapOf<String, AppEventValue>()
        val outcome = if (error == null) AppEventOutcome.Ok else {
            val said = runCatching { why(error) }.getOrNull() ?: refusalWhy(error)
            said?.let {
                fields["err"] = AppEventValue.Id(id(it.wire))
                it.code?.let { code -> fields["code"] = AppEventValue.Whole(code.toLong()) }
                it.held?.let { held -> fields["held"] = AppEventValue.Id(id(held)) }
            }
            outcome(error)
        }
        events.record(kind = AppEventKind.GlassesCmd, name = command.wire, outcome = outcome, ms = ms, fields = fields)
    }

    /** A refusal's code, or its kind; for any other failure the exception's class. */
    private fun refusalWhy(e: Throwable): Why? = when (e) {
        is GlassesRefusal -> Why(e.code ?: e.kind.name, e.status)
        else -> Why(e.javaClass.simpleName)
    }

    private fun outcome(error: Throwable): AppEventOutcome = when {
        error is CancellationException -> AppEventOutcome.Cancelled
        error is GlassesRefusal && error.kind == GlassesRefusal.Kind.NotConnected -> AppEventOutcome.Skipped
        error is GlassesRefusal && error.kind != GlassesRefusal.Kind.TransferFailed -> AppEventOutcome.Refused
        else -> AppEventOutcome.Failed
    }

    /** A word as an event id: lowercase, [a-z0-9._-] only, at most 48 characters. */
    private fun id(word: String): String =
        word.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }
            .take(AppEventLimits.MAX_IDENTIFIER)
            .takeIf { AppEventRules.isIdentifier(it) } ?: "other"
}
