package glass.relay.bridge.diagnostics

/** Classifies why the OS killed the process and the importance it held. */
internal object ExitCauses {

    /** Maps an ANR description to a coarse cause. */
    fun anr(description: String?): String {
        // A null description becomes empty, so no phrase matches and the cause is "other".
        // Lowercasing makes the match case-insensitive.
        val lc = description?.lowercase().orEmpty()
        return when {
            "input dispatching" in lc || "input event" in lc -> "input"
            "startforeground" in lc || "did not then call" in lc -> "service_start"
            "executing service" in lc || "service.onstart" in lc || "service.oncreate" in lc -> "service"
            "broadcast of intent" in lc || "broadcastreceiver" in lc -> "broadcast"
            "contentprovider" in lc || "content provider" in lc -> "provider"
            else -> "other"
        }
    }

    /** Maps a kill reason to a coarse cause; signaled, dependency and other kills are split by their description. */
    fun killed(reason: Int, description: String?): String {
        val lc = description.orEmpty().lowercase()
        return when (reason) {
            android.app.ApplicationExitInfo.REASON_LOW_MEMORY -> "lmk"
            android.app.ApplicationExitInfo.REASON_FREEZER -> "freezer"
            android.app.ApplicationExitInfo.REASON_USER_REQUESTED,
            android.app.ApplicationExitInfo.REASON_USER_STOPPED -> "user"
            // These kills are split by their description. Any "swipe", "user" or "force" substring
            // means user, and everything else is oem.
            android.app.ApplicationExitInfo.REASON_SIGNALED,
            android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED,
            android.app.ApplicationExitInfo.REASON_OTHER -> when {
                "swipe" in lc || "user" in lc || "force" in lc -> "user"
                else -> "oem"
            }
            else -> "other"
        }
    }

    /** Process state at death across the importance buckets. */
    fun importance(value: Int): String = when {
        // Buckets: 100 and below is fg, 101–200 visible, 201–399 service, and 400 and up cached.
        // For example, 125 is visible.
        value <= 100 -> "fg"
        value <= 200 -> "visible"
        value < 400 -> "service"
        else -> "cached"
    }
}
