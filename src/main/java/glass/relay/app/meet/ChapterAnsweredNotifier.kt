package glass.relay.app.meet

/** Passes a chapter answer and its refusal, if any, back to the model. */
internal class ChapterAnsweredNotifier(
    private val model: FirstConversationModel,
    private val id: String,
    private val refusal: String?,
) {
    /**
     * A null refusal is forwarded as null, and the model interprets it.
     */
    operator fun invoke() = model.chapterAnswered(id, refusal)
}
