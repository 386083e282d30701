package glass.relay.app.meet

/** Runs the model's preparation after joining. */
internal class PrepareAfterJoin(private val model: FirstConversationModel) {
    /**
     * This is the same call as PrepareAfterLink, because joining and linking share one preparation
     * step.
     */
    operator fun invoke() = model.prepare()
}
