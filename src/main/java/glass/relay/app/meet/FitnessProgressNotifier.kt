package glass.relay.app.meet

/** Reports delivery progress to the current fitness moment. */
internal class FitnessProgressNotifier(
    private val model: FirstConversationModel,
    private val delivered: Long,
    private val total: Long,
) {
    /**
     * Both counts are forwarded unchanged, with no range check made here.
     */
    operator fun invoke() = model.fitness { it.progressed(delivered, total) }
}
