/*
 * Spacing scale as Float constants, from XS at 4 up to VAST at 64, with GUTTER at 20.
 */
package glass.relay.bridge.design

object Space {
    const val GUTTER = 20.0f
    const val HUGE = 48.0f
    const val LG = 16.0f
    const val MD = 12.0f
    const val SM = 8.0f
    const val VAST = 64.0f
    const val XL = 24.0f
    const val XS = 4.0f
    const val XXL = 32.0f
}
