/*
 * Named corner radius values as Float constants for rounded shapes; bubbles and tiles both use 22.
 */
package glass.relay.bridge.design

/** Corner radius tokens. */
object Radius {
    const val BUBBLE = 22.0f
    const val CARD = 24.0f
    const val CONTROL = 10.0f
    const val PHOTO = 20.0f
    const val SHEET = 32.0f
    const val THUMBNAIL = 12.0f
    const val TILE = 22.0f
}
