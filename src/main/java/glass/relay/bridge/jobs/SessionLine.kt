package glass.relay.bridge.jobs

/**
 * Lines spoken about agent sessions, each a localization key with an optional
 * argument.
 */
sealed class SessionLine {
    abstract val key: String
    /**
     * Only NotAnswering supplies an argument.
     */
    open val arg: String? get() = null

    /** Text spoken as it is; it has no key. */
    data class Said(val text: String) : SessionLine() {
        /**
         * Said has no key; its text is spoken directly instead of being looked up.
         */
        override val key: String get() = ""
    }

    data object ReadOnly : SessionLine() {
        override val key: String = "session_read_only"
    }

    data object AiNotAnswering : SessionLine() {
        override val key: String = "session_ai_not_answering"
    }

    data object CouldNotRead : SessionLine() {
        override val key: String = "session_could_not_read"
    }

    /** The session did not answer; [name] is spoken when it is known. */
    data class NotAnswering(val name: String?) : SessionLine() {
        /**
         * Fixed when the object is built; any non-null name, even empty, selects the named key.
         */
        override val key: String =
            if (name == null) "session_not_answering" else "session_not_answering_named"
        override val arg: String? get() = name
    }

    data object SendFailed : SessionLine() {
        override val key: String = "session_send_failed"
    }

    data object StartFailed : SessionLine() {
        override val key: String = "session_start_failed"
    }
}
