package glass.relay.bridge.onboarding

/**
 * The user's recorded answer to each permission ([PermissionAnswer]), stored
 * under [KEY].
 */
data class PermissionAnswers(val answers: Map<AppPermission, PermissionAnswer> = emptyMap()) {
    /**
     * The recorded answer to [permission]; `null` when nothing was said.
     */
    operator fun get(permission: AppPermission): PermissionAnswer? = answers[permission]

    /**
     * Returns a copy with [answer] recorded for every one of [permissions].
     */
    fun with(
        permissions: Collection<AppPermission>,
        answer: PermissionAnswer,
    ): PermissionAnswers = copy(answers = answers + permissions.associateWith { answer })

    /**
     * The stored form: one `permission=answer` element per answered permission.
     */
    val stored: Set<String> get() = answers.map { (permission, answer) -> "${permission.raw}=${answer.raw}" }.toSet()

    companion object {
        /**
         * Key under which the answers are stored.
         */
        const val KEY = "permissions.answers"

        /**
         * Reads a stored set, dropping elements it does not recognize.
         */
        fun of(stored: Collection<String>?): PermissionAnswers {
            // A null set reads as no answers. Each element splits at its first '=', so any later
            // '=' stays in the answer half.
            val answers =
                (stored ?: emptyList()).mapNotNull { element ->
                    val permission = AppPermission.of(element.substringBefore('=', ""))
                    val answer = PermissionAnswer.of(element.substringAfter('=', ""))
                    // If either half is unrecognized, the whole element is dropped.
                    if (permission != null && answer != null) permission to answer else null
                }
            // When a permission appears twice, the later element in iteration order wins.
            return PermissionAnswers(answers.toMap())
        }
    }
}
