package glass.relay.bridge.account

import glass.relay.bridge.onboarding.OnboardingHome
import org.json.JSONException
import org.json.JSONObject

/**
 * An account session as minted by the relay.
 *
 * [expiresAt] is absolute epoch-millis, computed at decode time so it survives restart.
 * [isReview] is the reviewer flag; [receipt] is null until a seat has been redeemed.
 */
data class AccountSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val email: String?,
    val receipt: Receipt? = null,
    val review: Boolean? = null,
) {
    /** True when this session is flagged as a reviewer session. */
    val isReview: Boolean get() = review == true

    /** Return this session carrying [receipt]. */
    fun recording(receipt: Receipt): AccountSession = copy(receipt = receipt)

    /**
     * Carry the existing receipt and review flag onto a freshly minted/refreshed session.
     * [previous] is the session being replaced.
     *
     * A session decoded straight from the relay's token reply has `receipt == null`, so the
     * receipt of [previous] is kept unless this session already carries its own.
     */
    fun keepingReceipt(previous: AccountSession?): AccountSession {
        // Receipts are per-user: never carry a different account's stored receipt onto this one.
        val carried = previous?.takeIf { it.userId == userId } ?: return this
        // A receipt or review flag already on this session wins; the previous session's values
        // only fill gaps.
        val carriedRcpt = receipt ?: carried.receipt
        val carriedReview = review ?: carried.review
        // Returns the same instance when nothing was carried over, so callers can detect "no
        // change" by identity.
        return if (carriedRcpt == receipt && carriedReview == review) this
        else copy(receipt = carriedRcpt, review = carriedReview)
    }

    /** Serialize to JSON for persistence. */
    @Throws(JSONException::class)
    fun toJson(): String {
        val o = JSONObject()
            .put("v", 1)
            .put("accessToken", accessToken)
            .put("refreshToken", refreshToken)
            .put("expiresAt", expiresAt)
            .put("userId", userId)
        if (email != null) o.put("email", email)
        // Review is written only when true, so false and null both reload as null.
        if (review == true) o.put("review", true)
        if (receipt != null) {
            val r = JSONObject()
                .put("serial", receipt.serial)
                .put("redeemedAt", receipt.redeemedAt)
            // The home is stored by its raw string and rebuilt through OnboardingHome.of on load.
            if (receipt.home != null) r.put("home", receipt.home.raw)
            o.put("receipt", r)
        }
        return o.toString()
    }

    /**
     * Tokens and email are left out because they are credentials or personal data.
     */
    override fun toString(): String =
        "AccountSession(user=$userId, expiresAt=$expiresAt, receipt=${receipt != null}, review=$isReview)"

    /** One redeemed seat: its serial, when it was redeemed (epoch-millis) and its optional [home]. */
    data class Receipt(
        val serial: String,
        val redeemedAt: Long,
        val home: OnboardingHome? = null,
    )

    companion object {
        fun fromJson(text: String): AccountSession? = try {
            val o = JSONObject(text)
            val r = o.opt("receipt") as? JSONObject
            // A receipt lacking serial or redeemedAt is dropped, but the session itself still
            // loads.
            val receipt = r?.let { rr ->
                val serial = rr.opt("serial") as? String
                val redeemedAt = rr.opt("redeemedAt") as? Number
                val home = OnboardingHome.of(rr.opt("home") as? String)
                if (serial != null && redeemedAt != null) Receipt(serial, redeemedAt.toLong(), home) else null
            }
            val accessToken = o.opt("accessToken") as? String
            val refreshToken = o.opt("refreshToken") as? String
            val expiresAt = o.opt("expiresAt") as? Number
            val userId = o.opt("userId") as? String
            // Any missing required field makes the whole stored session unreadable.
            if (accessToken == null || refreshToken == null || expiresAt == null || userId == null) null
            else AccountSession(
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAt = expiresAt.toLong(),
                userId = userId,
                email = (o.opt("email") as? String)?.takeIf { it.isNotEmpty() },
                receipt = receipt,
                review = if (o.opt("review") == true) true else null,
            )
        } catch (_: Exception) {
            // Any parse failure reads as no session instead of throwing, matching loadSession's
            // "absent or unreadable".
            null
        }

        /**
         * Decode the relay's `{access_token, refresh_token, expires_in, user, review?}` reply into a
         * session, with [receivedAt] as the base for `expires_in`. Returns null on any
         * missing/invalid field.
         */
        fun decode(body: String, receivedAt: Long): AccountSession? {
            val o = try {
                JSONObject(body)
            } catch (_: Exception) {
                return null
            }
            val accessToken = o.opt("access_token") as? String ?: return null
            val refreshToken = o.opt("refresh_token") as? String ?: return null
            if (accessToken.isEmpty() || refreshToken.isEmpty()) return null
            // A missing or JSON-null expires_in counts as 0, so the session expires at receivedAt.
            // A non-numeric value rejects the whole reply.
            val expiresIn = o.opt("expires_in")?.takeIf { it != JSONObject.NULL }?.let {
                (it as? Number)?.toDouble() ?: return null
            } ?: 0.0
            val user = o.opt("user") as? JSONObject ?: return null
            val userId = user.opt("id") as? String ?: return null
            if (userId.isEmpty()) return null
            // Fractional seconds survive until the final truncation. For example, receivedAt
            // 1_000_000 with expires_in 1.5 gives 1_001_500.
            val expiresAt = receivedAt + (expiresIn * 1000).toLong()
            return AccountSession(
                accessToken = accessToken,
                refreshToken = refreshToken,
                expiresAt = expiresAt,
                userId = userId,
                email = (user.opt("email") as? String)?.takeIf { it.isNotEmpty() },
                review = if (o.opt("review") == true) true else null,
            )
        }
    }
}
