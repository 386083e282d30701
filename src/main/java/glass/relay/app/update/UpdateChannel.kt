package glass.relay.app.update

import android.app.Activity
import androidx.activity.ComponentActivity

/**
 * How this install is kept current.
 */
interface UpdateChannel {
    /** Looks for an update. */
    fun check()
    /** Handles the user's tap on the update offer. */
    fun tapped(activity: Activity)
    /** Attaches to the activity being shown. */
    fun attach(activity: ComponentActivity)
    /** Called about every five minutes while updates run. */
    fun quietMoment()
}
