package glass.relay.bridge.yourai

/**
 * An answer mode with its wire name and the keys of its title and detail strings.
 */
enum class AnswerMode(val wire: String, val titleKey: String, val detailKey: String) {
    Fast("fast", "answer_fast", "answer_fast_detail"),
    Smart("smart", "answer_smart", "answer_smart_detail"),
    ;

    companion object {
        /**
         * The wire name must match exactly; null or an unknown name gives null, not a default.
         */
        fun of(wire: String?): AnswerMode? = entries.firstOrNull { it.wire == wire }
    }
}
