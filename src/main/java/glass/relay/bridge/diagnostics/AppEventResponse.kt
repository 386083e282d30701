/*
 * Holds one response as an integer status and raw byte body.
 */
package glass.relay.bridge.diagnostics

class AppEventResponse(val status: Int, val body: ByteArray)
