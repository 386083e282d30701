/*
 * Status labels for an upload; Picked and Failed map to none.
 */
package glass.relay.bridge.attach

enum class AttachmentWord { Sending, Sent, Seen, Gone }
