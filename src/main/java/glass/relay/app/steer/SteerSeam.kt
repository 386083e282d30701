package glass.relay.app.steer

import glass.relay.bridge.steer.SteerControl

/** Where a registered control meets the app's views: what it is called now, and the view it lives in. */
object SteerSeam {
    /** The control's own label, else what its reader finds on screen now; null when neither has words. */
    fun label(control: SteerControl): String? = control.labelNow()

    /** The view the control was registered under, if any. */
    fun window(control: SteerControl): Any? = control.window
}
