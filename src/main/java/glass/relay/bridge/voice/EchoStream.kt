/*
 * Names two audio streams and the string each is sent as.
 */
package glass.relay.bridge.voice

enum class EchoStream(val wire: String) {
    OnSite("on_site"),
    AiChat("ai_chat"),
}
