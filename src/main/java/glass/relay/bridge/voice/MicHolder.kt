/*
 * Names who holds the microphone; MicOwner deactivates the session when it becomes Nobody.
 */
package glass.relay.bridge.voice

enum class MicHolder { Nobody, Voice, WakeOnGlasses, WakeOnPhone, Dictation }
