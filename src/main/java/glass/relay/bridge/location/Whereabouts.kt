package glass.relay.bridge.location

/**
 * The whereabouts rules: the fix picker, the permission and refusal table, and
 * the plain place description.
 */

/** Oldest a cached fix may be and still be used: fifteen minutes. */
private const val FRESH_WINDOW_MS = 15.0 * 60 * 1000

/**
 * The fix to use: the fresh one if there is one, else the cached one if it is
 * no older than fifteen minutes, else null.
 */
fun bestLocationFix(fresh: LocationFix?, cached: LocationFix?): LocationFix? {
    // A fresh fix always wins, whatever the cached fix's age.
    if (fresh != null) return fresh
    if (cached == null) return null
    // Compared in milliseconds: a 900 s old fix gives 900000, not above the window, so it is kept;
    // 901 s is dropped.
    return if (cached.ageSeconds * 1000 > FRESH_WINDOW_MS) null else cached
}

/**
 * Next step for a location request, given the current access. `NotDetermined`
 * asks only while the app is active, else refuses with [LocationRefusal.NotYetAsked];
 * `Authorized` proceeds when the app is active or the answer is readable in the
 * pocket, else refuses with [LocationRefusal.NotOnScreen].
 */
fun locationPermissionStep(
    access: LocationAccess,
    appActive: Boolean,
    readableInPocket: Boolean = true,
): LocationPermissionStep = when (access) {
    // readableInPocket defaults to true, so an authorized request proceeds unless the caller says
    // otherwise.
    LocationAccess.Authorized ->
        if (appActive || readableInPocket) LocationPermissionStep.Proceed
        else LocationPermissionStep.Refuse(LocationRefusal.NotOnScreen)
    LocationAccess.NotDetermined ->
        if (appActive) LocationPermissionStep.Ask
        else LocationPermissionStep.Refuse(LocationRefusal.NotYetAsked)
    LocationAccess.Denied -> LocationPermissionStep.Refuse(LocationRefusal.NotAuthorized)
}

/** The refusal once the permission ask has been answered, or null when access was granted. */
fun locationRefusalAfterAsking(access: LocationAccess): LocationRefusal? = when (access) {
    LocationAccess.Authorized -> null
    // Still undetermined after the ask means no answer was given, so it is treated as not yet
    // asked.
    LocationAccess.NotDetermined -> LocationRefusal.NotYetAsked
    LocationAccess.Denied -> LocationRefusal.NotAuthorized
}

/** The trimmed, non-blank parts joined with commas, or null when none remain. */
private fun placeDescriptionJoin(parts: List<String?>): String? {
    val keep = ArrayList<String>()
    for (raw in parts) {
        val part = raw?.trim()
        if (part.isNullOrEmpty()) continue
        // Collapse adjacent duplicates only, ignoring case.
        if (keep.lastOrNull().equals(part, ignoreCase = true)) continue
        keep.add(part)
    }
    // Null rather than empty, so placeDescription's fallback to the wider levels can apply.
    return if (keep.isEmpty()) null else keep.joinToString(", ")
}

/**
 * The place, named plainly, finest level first: thoroughfare, subLocality and
 * locality; only when all three are null or blank do administrativeArea and
 * country stand in. Returns null when every level is null or blank.
 */
fun placeDescription(
    thoroughfare: String?,
    subLocality: String?,
    locality: String?,
    administrativeArea: String?,
    country: String?,
): String? = placeDescriptionJoin(listOf(thoroughfare, subLocality, locality))
    ?: placeDescriptionJoin(listOf(administrativeArea, country))
