package glass.relay.app.meet

/** Runs the model's preparation after linking. */
internal class PrepareAfterLink(private val model: FirstConversationModel) {
    /**
     * This is identical to PrepareAfterJoin, because both join and link run model.prepare().
     */
    operator fun invoke() = model.prepare()
}
