package glass.relay.bridge.meet

import glass.relay.bridge.glasses.GlassesModel

/**
 * What the phone knows about the glasses and the paired computer before a
 * meeting starts.
 *
 * [agentsOnComputer] tells whether agent connectors are present on the
 * computer. [review] drops the computer altogether.
 */
class MeetFacts(
    val glasses: GlassesModel? = null,
    computer: String? = null,
    agentsOnComputer: Boolean = false,
    val review: Boolean = false,
    val scanReady: Boolean = true,
    glassesReady: Boolean = true,
    computerReady: Boolean =
        true,
    val touchpadReaches: Boolean = false,
    val boxLacks: Set<MeetChapter> = emptySet(),
    val drawn: Set<MeetChapter> = MeetChapter.DRAWN,
    val financeDoors: Set<MeetFinanceDoor> = MeetFinanceDoor.entries.toSet(),
    val startsVideo: Boolean = true,
) {
    // A review run has no computer, and a device that is absent never counts as not ready.
    val computer: String? = if (review) null else computer
    /**
     * Review wins over whatever the caller passed, even agents found by of().
     */
    val agentsOnComputer: Boolean = if (review) false else agentsOnComputer
    val glassesReady: Boolean = glasses == null || glassesReady
    /**
     * This reads the review-adjusted computer, so a review run is always computer-ready.
     */
    val computerReady: Boolean = this.computer == null || computerReady

    /** Whether this meeting films: AI glasses that start video. */
    val filmsVideo: Boolean
        get() = glasses == GlassesModel.AiGlasses && startsVideo

    /** Whether a double tap stops the meeting on these glasses. */
    val stopsByDoubleTap: Boolean
        get() =
            glasses == GlassesModel.AiGlasses

    /**
     * The defaults pass the derived values, so a copy with review off does not bring back the
     * computer. A readiness flag forced true by an absent device also stays true.
     */
    fun copy(
        glasses: GlassesModel? = this.glasses,
        computer: String? = this.computer,
        agentsOnComputer: Boolean = this.agentsOnComputer,
        review: Boolean = this.review,
        scanReady: Boolean = this.scanReady,
        glassesReady: Boolean = this.glassesReady,
        computerReady: Boolean = this.computerReady,
        touchpadReaches: Boolean = this.touchpadReaches,
        boxLacks: Set<MeetChapter> = this.boxLacks,
        drawn: Set<MeetChapter> = this.drawn,
        financeDoors: Set<MeetFinanceDoor> = this.financeDoors,
        startsVideo: Boolean = this.startsVideo,
    ): MeetFacts = MeetFacts(
        glasses,
        computer,
        agentsOnComputer,
        review,
        scanReady,
        glassesReady,
        computerReady,
        touchpadReaches,
        boxLacks,
        drawn,
        financeDoors,
        startsVideo,
    )

    private val parts: List<Any?>
        get() = listOf(
            glasses,
            computer,
            agentsOnComputer,
            review,
            scanReady,
            glassesReady,
            computerReady,
            touchpadReaches,
            boxLacks,
            drawn,
            financeDoors,
            startsVideo,
        )

    /**
     * Equality compares derived values, so two review facts built with different computers are
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is MeetFacts && other.parts == parts

    override fun hashCode(): Int = parts.hashCode()

    override fun toString(): String =
        "MeetFacts(glasses=$glasses, computer=$computer, agentsOnComputer=$agentsOnComputer" +
            ", review=$review, scanReady=$scanReady, glassesReady=$glassesReady" +
            ", computerReady=$computerReady, touchpadReaches=$touchpadReaches, boxLacks=$boxLacks" +
            ", financeDoors=$financeDoors, startsVideo=$startsVideo)"

    companion object {
        /** Connector kinds that count as agents on the computer. */
        val AGENT_CONNECTORS = setOf("claude_code", "codex")

        /**
         * Built from the glasses pairing and model, the computer's connectors,
         * and the computers named in live sessions.
         */
        fun of(
            glassesPaired: Boolean,
            model: GlassesModel?,
            computer: String?,
            computerConnectors: List<String>,
            sessionComputers: List<String>,
            review: Boolean = false,
            scanReady: Boolean = true,
            glassesConnected: Boolean = true,
            computerReachable: Boolean = true,
            touchpadReaches: Boolean = false,
            boxLacks: Set<MeetChapter> = emptySet(),
            drawn: Set<MeetChapter> = MeetChapter.DRAWN,
            financeDoors: Set<MeetFinanceDoor> = MeetFinanceDoor.entries.toSet(),
            startsVideo: Boolean = true,
        ): MeetFacts {
            // An empty or null computer never has agents. Connector kinds are lowercased first, so
            // "Codex" counts. A live session on the same computer, case ignored, also counts.
            val onComputer = !computer.isNullOrEmpty() && (
                computerConnectors.any { it.lowercase() in AGENT_CONNECTORS } ||
                    sessionComputers.any { it.equals(computer, ignoreCase = true) }
            )
            // Unpaired glasses are no glasses; paired ones fall back to the
            // device's default model.
            return MeetFacts(
                glasses = if (glassesPaired) model ?: GlassesModel.deviceDefault else null,
                computer = computer,
                agentsOnComputer = onComputer,
                review = review,
                scanReady = scanReady,
                glassesReady = glassesConnected,
                computerReady = computerReachable,
                touchpadReaches = touchpadReaches,
                boxLacks = boxLacks,
                drawn = drawn,
                financeDoors = financeDoors,
                startsVideo = startsVideo,
            )
        }
    }
}
