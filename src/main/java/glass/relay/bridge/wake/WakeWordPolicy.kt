package glass.relay.bridge.wake

/** The wake-word decision: one pure function over [WakeWordConditions]. */
object WakeWordPolicy {

    /**
     * Checks run in priority order and the first failure names the block: disabled with no engine
     * reports Disabled, not NoEngine.
     */
    fun decide(c: WakeWordConditions): WakeWordDecision {
        if (!c.enabled) return WakeWordDecision.Off(WakeWordBlock.Disabled)
        c.setupGap?.let { return WakeWordDecision.Off(it.block) }
        if (!c.enginePresent) return WakeWordDecision.Off(WakeWordBlock.NoEngine)
        if (!c.consentAllowsCapture) return WakeWordDecision.Off(WakeWordBlock.NoConsent)
        if (!c.connected) return WakeWordDecision.Off(WakeWordBlock.NotConnected)
        if (c.recording) return WakeWordDecision.Off(WakeWordBlock.Recording)
        if (c.sessionInterrupted) return WakeWordDecision.Off(WakeWordBlock.Interrupted)

        // Any of these, or glasses that are not worn, keeps the stream but spots nothing.
        if (c.worn && !c.silent && !c.voiceTurnOpen && !c.answerPlaying && !c.promptPlaying) {
            return WakeWordDecision.Listen
        }
        return WakeWordDecision.Hold
    }
}
