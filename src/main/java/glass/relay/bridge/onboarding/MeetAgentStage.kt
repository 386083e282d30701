package glass.relay.bridge.onboarding

import glass.relay.bridge.wake.AgentName

/**
 * The stage of the meet-agent page: naming the agent, choosing its personality, or listening.
 */
internal sealed class MeetAgentStage {
    /** Naming the agent by voice; [phrase] is the suggested phrase to speak. */
    data class Naming(val phrase: String) : MeetAgentStage()

    /** Asking for listening on the paired glasses. */
    data object Listen : MeetAgentStage()

    /** Choosing how the assistant should speak. */
    data object Personality : MeetAgentStage()

    /** The title's localization key. */
    val titleKey: String get() = when (this) {
        is Naming -> "meet_title_enrol"
        Listen -> "meet_title_listen"
        Personality -> "meet_title_personality"
    }

    companion object {
        /**
         * In order: naming (unless named or an invocation is already enrolled), personality when asked
         * for, then listening (when glasses are paired, not yet listening and the switch isn't set
         * aside), else null.
         */
        fun of(name: String?, named: Boolean, enrolled: String?, glassesPaired: Boolean, listening: Boolean, switchSetAside: Boolean, askPersonality: Boolean = false): MeetAgentStage? = when {
            // Naming is skipped when named, or when AgentName finds an invocation in the enrolled
            // value.
            !named && AgentName.invocation(enrolled) == null -> Naming(AgentName.suggestedPhrase(name))
            // Personality outranks listening, so asking for it defers Listen even with glasses
            // paired.
            askPersonality -> Personality
            // Already listening or a set-aside switch leaves no stage.
            glassesPaired && !listening && !switchSetAside -> Listen
            else -> null
        }
    }
}
