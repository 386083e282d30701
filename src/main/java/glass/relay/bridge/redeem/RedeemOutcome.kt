package glass.relay.bridge.redeem

import glass.relay.bridge.onboarding.OnboardingHome
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import javax.net.ssl.SSLException
import org.json.JSONObject

/**
 * What redeeming a serial came back as.
 *
 *   1. [of] with a status code, the response headers and the body maps an
 *      HTTP answer to exactly one outcome.
 *
 *   2. [of] for throwables maps a transport failure, where no answer was read,
 *      to an outcome.
 *
 * [sentence] is the copy to show; [logLabel] is the text for logs.
 */
sealed class RedeemOutcome(val logLabel: String) {

    /**
     * Only Redeemed overrides this with a non-null receipt; every other outcome leaves it null.
     */
    open val receipt: RedeemReceipt? = null

    /** The copy for each outcome. */
    val sentence: RedeemCopy
        get() = when (this) {
            is Redeemed     -> if (receipt.already) RedeemCopy.AlreadyYours else RedeemCopy.Redeemed
            is SignedOut    -> copy
            is Blocked      -> copy
            is UnknownSerial -> copy
            is NotDeployed  -> copy
            is AlreadyRedeemed -> copy
            is WrongGlasses -> copy
            is SerialBlocked -> copy
            is RateLimited  -> copy
            is Upstream     -> copy
            is NotConfigured -> copy
            is AppFault     -> copy
            is Offline      -> copy
            is TimedOut     -> copy
        }

    /** How long to wait before another attempt, only for a rate-limited outcome. */
    val retry: RetryAfter?
        get() = (this as? RateLimited)?.let { RetryAfter.of(it.retryAfterSeconds) }

    /** Only a signed-out outcome means the stored session should be dropped. */
    val clearsStoredSession: Boolean
        get() = this is SignedOut

    /** True for the outcomes where sending the same request again may work. */
    val allowsRetry: Boolean
        get() = this is Offline || this is TimedOut || this is Upstream || this is Blocked

    // -- produced from a live request ---------------------------------------

    data class Redeemed(override val receipt: RedeemReceipt) : RedeemOutcome(
        if (receipt.already) "already-yours" else "redeemed",
    )

    /** 401 or 403 with an `error` code. */
    data class SignedOut(val copy: RedeemCopy) : RedeemOutcome("signed-out")

    /** 401 or 403 without an `error` code, or a TLS failure. */
    data class Blocked(val copy: RedeemCopy) : RedeemOutcome("blocked")

    /**
     * 404 unknown_serial.
     */
    data class UnknownSerial(val copy: RedeemCopy) : RedeemOutcome("unknown-serial")

    /** 404 with no `error` at all. Different words from "we don't know this serial". */
    data class NotDeployed(val copy: RedeemCopy) : RedeemOutcome("not-deployed")

    /** 409 `already_redeemed`. */
    data class AlreadyRedeemed(val copy: RedeemCopy) : RedeemOutcome("already-redeemed")

    /** 409 `mac_mismatch`. */
    data class WrongGlasses(val copy: RedeemCopy) : RedeemOutcome("wrong-glasses")

    /**
     * 409 serial_blocked.
     */
    data class SerialBlocked(val copy: RedeemCopy) : RedeemOutcome("serial-blocked")

    /** 429. [retryAfterSeconds] is `null` when there was no usable `Retry-After` header. */
    data class RateLimited(val retryAfterSeconds: Long?, val copy: RedeemCopy) : RedeemOutcome("rate-limited")

    /** 503 with an `error` code. */
    data class NotConfigured(val copy: RedeemCopy) : RedeemOutcome("not-configured")

    /** Any other 5xx. */
    data class Upstream(val copy: RedeemCopy) : RedeemOutcome("upstream")

    /** A 200 whose body does not describe a redemption, or a status with no other mapping. */
    data class AppFault(val copy: RedeemCopy, val detail: String) : RedeemOutcome("app-fault: $detail")

    // -- produced from a dead transport -------------------------------------

    data class Offline(val copy: RedeemCopy) : RedeemOutcome("offline")

    /**
     * A SocketTimeoutException, or any other InterruptedIOException.
     */
    data class TimedOut(val copy: RedeemCopy) : RedeemOutcome("timed-out")

    companion object {

        /**
         * Maps a status, the response headers and the body to an outcome.
         * [body] is the raw response text, or null if there was none; a body
         * that is not JSON is treated like no body.
         */
        fun of(status: Int, headers: Map<String, String>, body: String?): RedeemOutcome {
            val json = jsonObject(body)
            // An error that is missing, empty or not a string counts as null, so a 401 with
            // {"error": ""} maps to Blocked, not SignedOut.
            val error = json?.string("error")

            // Branch order matters: each coded case comes before the bare case for the same
            // status, and 503 with a code comes before the 5xx catch-all. A 404 or 409 with an
            // unlisted code falls through to AppFault, not Upstream.
            return when {
                status == 200 -> {
                    // A 200 that carries an error code is a fault, not a redemption.
                    if (json == null || error != null) {
                        AppFault(RedeemCopy.AppFault, "200 body: ${shape(json, error)}")
                    } else {
                        // A missing or empty serial, or one that Serial.of returns null for, gives
                        // the AppFault below.
                        val redeemed = json.string("serial")?.let { Serial.of(it) }
                        if (redeemed == null) {
                            AppFault(RedeemCopy.AppFault, "200 without a readable serial")
                        } else {
                            // An unparseable redeemed_at keeps its text but has null millis; an
                            // already that is not a boolean reads as false.
                            Redeemed(
                                RedeemReceipt(
                                    serial = redeemed,
                                    redeemedAt = json.string("redeemed_at")?.let { date(it) },
                                    redeemedAtText = json.string("redeemed_at"),
                                    already = json.opt("already") as? Boolean ?: false,
                                    home = OnboardingHome.of(json.string("home")),
                                ),
                            )
                        }
                    }
                }

                (status == 401 || status == 403) && error != null -> SignedOut(RedeemCopy.SignedOut)
                // A TLS failure also maps to Blocked, through the throwable overload.
                status == 401 || status == 403 -> Blocked(RedeemCopy.Blocked)

                status == 404 && error == "unknown_serial" -> UnknownSerial(RedeemCopy.UnknownSerial)
                // A 404 with any code other than unknown_serial is not caught here and ends in
                // AppFault.
                status == 404 && error == null -> NotDeployed(RedeemCopy.NotDeployed)

                status == 409 && error == "already_redeemed" -> AlreadyRedeemed(RedeemCopy.AlreadyRedeemed)
                status == 409 && error == "mac_mismatch" -> WrongGlasses(RedeemCopy.WrongGlasses)
                status == 409 && error == "serial_blocked" -> SerialBlocked(RedeemCopy.SerialBlocked)

                // Retry-After "120" gives 120 seconds; "0", a negative number or the HTTP-date
                // form gives null.
                status == 429 && error != null -> RateLimited(retryAfter(headers), RedeemCopy.RateLimited)
                // A 429 without an error code gets its own copy.
                status == 429 -> RateLimited(retryAfter(headers), RedeemCopy.TooManyRequests)

                status == 503 && error != null -> NotConfigured(RedeemCopy.NotConfigured)

                // A 5xx with no body, or one that is not JSON, gets NoAnswer copy instead of
                // Upstream.
                status >= 500 -> Upstream(if (json == null) RedeemCopy.NoAnswer else RedeemCopy.Upstream)

                else -> AppFault(RedeemCopy.AppFault, "$status ${error ?: "no-error-field"}")
            }
        }

        /** Maps a failure where no answer was read to an outcome. */
        fun of(error: Throwable): RedeemOutcome = when (error) {
            is SocketTimeoutException -> TimedOut(RedeemCopy.TimedOut)
            is UnknownHostException, is ConnectException, is NoRouteToHostException -> Offline(RedeemCopy.Offline)
            is SSLException -> Blocked(RedeemCopy.Blocked)
            // Any other interrupted I/O reads as a timeout.
            is InterruptedIOException -> TimedOut(RedeemCopy.TimedOut)
            else -> Offline(RedeemCopy.Unreachable)
        }

        /**
         * Null or empty text skips parsing. Text that is not a JSON object, such as a top-level
         * array, fails to parse and also gives null.
         */
        private fun jsonObject(body: String?): JSONObject? =
            if (body.isNullOrEmpty()) {
                null
            } else {
                // A body that is not JSON cannot say `already_redeemed`.
                try {
                    JSONObject(body)
                } catch (e: Exception) {
                    null
                }
            }

        /** An `error` field that is present but holds nothing is not an error code, it is noise. */
        private fun JSONObject.string(name: String): String? =
            (opt(name) as? String)?.takeIf { it.isNotEmpty() }

        /**
         * A 200 with {"error":"x"} logs as "error=x"; a body that is not JSON logs as "not json".
         */
        private fun shape(json: JSONObject?, error: String?): String =
            if (json == null) "not json" else "error=${error ?: "-"}"

        /** A positive number of seconds from a `Retry-After` header, matched without regard to case. */
        private fun retryAfter(headers: Map<String, String>): Long? =
            headers.entries
                .firstOrNull { it.key.equals("retry-after", ignoreCase = true) }
                ?.value
                ?.trim()
                ?.toLongOrNull()
                ?.takeIf { it > 0 }

        /** `redeemed_at` is an ISO-8601 offset datetime; null if it does not parse. */
        internal fun date(text: String): Long? = try {
            // The text must carry an offset; a datetime without one fails to parse and gives null.
            OffsetDateTime
                .parse(text, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                .toInstant()
                .toEpochMilli()
        } catch (e: Exception) {
            null
        }
    }
}
