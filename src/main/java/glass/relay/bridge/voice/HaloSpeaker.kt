/*
 * Lists who the halo shows as speaking, with each one's wire string.
 */
package glass.relay.bridge.voice

enum class HaloSpeaker(val wire: String) {
    NONE("none"),
    PERSON("person"),
    AI("ai"),
}
