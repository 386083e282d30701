/*
 * Holds what step decided: send a reply, open the link now, or notify.
 */
package glass.relay.bridge.openlink

sealed class OpenLinkStep {
    data class Answer(val reply: OpenLinkReply) : OpenLinkStep()
    data class Open(val link: String) : OpenLinkStep()
    data class Notify(val link: String) : OpenLinkStep()
}
