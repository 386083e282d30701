/*
 * Reduces a demand set to one holder by fixed priority: voice turn, then dictation, then glasses,
 * then phone.
 */
package glass.relay.bridge.voice

/** Stateless holder policy. */
object MicPolicy {
    fun holder(d: MicDemand): MicHolder = when {
        d.voiceTurnOpen -> MicHolder.Voice
        d.dictating -> MicHolder.Dictation
        d.handsFreeMicrophone -> MicHolder.WakeOnGlasses
        d.phoneMicrophone -> MicHolder.WakeOnPhone
        else -> MicHolder.Nobody
    }

    /**
     * True exactly when holder returns Voice or Dictation, which both outrank the wake holders.
     */
    fun wakeStepsAside(d: MicDemand): Boolean = d.voiceTurnOpen || d.dictating
}
