package glass.relay.bridge.conversation

/**
 * When a pending card lapses within [EXPIRY_SAID_WITHIN], name the lapse; else null.
 */
fun Intent.expiresSoon(now: Long): ExpiresIn? {
    if (!isPending || expiresAt <= 0L || expiresAt - now > EXPIRY_SAID_WITHIN) return null
    return expiresIn(now)
}

// ten minutes
const val EXPIRY_SAID_WITHIN = 10 * 60 * 1000L

/** How long until this card lapses, rounded UP to a whole minute: null when there is no clock or it
 *  has passed. Under an hour it is given in minutes; from 60 minutes up it rounds to hours. */
fun Intent.expiresIn(now: Long): ExpiresIn? {
    if (expiresAt <= 0L || expiresAt <= now) return null
    // Adding 59,999 before dividing rounds up: 61,000 ms left gives 2 minutes.
    val minutes = ((expiresAt - now + 59_999) / 60_000).toInt()
    // Hours round to nearest, halves up: 89 minutes gives 1, 90 gives 2.
    return if (minutes < 60) ExpiresIn.Minutes(minutes)
    else ExpiresIn.Hours(((minutes / 60.0).let { Math.round(it) }).toInt())
}
