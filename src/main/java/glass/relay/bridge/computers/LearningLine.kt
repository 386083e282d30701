package glass.relay.bridge.computers

/**
 * The learning line shown for a computer: its [kind], the [word] it is built from, and an
 * optional [time].
 */
data class LearningLine(
    val kind: Kind,
    val word: LearningWord,
    val time: String? = null,
) {
    /**
     * The constructor does not check that kind and word fit together.
     */
    enum class Kind { On, Working, Off }
}
