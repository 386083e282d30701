package glass.relay.bridge.redeem

import glass.relay.bridge.people.MobileNumber

import org.json.JSONObject

// Redeems through the owner's order (`{op:from_order}`): a 200 carries
// the receipt, and may carry the order's phone and name beside it.

object OrderCode {

    /** [tz] is the device's time zone, sent when known; null sends none. */
    fun requestBody(tz: String? = RedeemRequest.deviceZone()): String = when (tz) {
        // Without a zone the field is left out entirely. JSONObject.quote adds the quotes and
        // escapes the value.
        null -> """{"op":"from_order"}"""
        else -> """{"op":"from_order","tz":${JSONObject.quote(tz)}}"""
    }

    /** 200 carries the receipt; 404 no_order and 403 email_unconfirmed
     *  get their own outcomes, anything else is [Outcome.Failed]. */
    fun of(status: Int, headers: Map<String, String> = emptyMap(), body: String?): Outcome {
        if (status == 200) {
            val outcome = RedeemOutcome.of(status, headers, body)
            // A 200 that the shared classifier does not read as Redeemed gives Failed, never a
            // partial result.
            if (outcome !is RedeemOutcome.Redeemed) return Outcome.Failed
            // Phone and name are read again from the same body. Either may be null without losing
            // the receipt.
            return Outcome.Found(outcome.receipt, phone(body), name(body))
        }
        val error = runCatching { JSONObject(body.orEmpty()).opt("error") as? String }
            .getOrNull()
        return when {
            // Status and code must both match, so no_order on a 403 gives Failed.
            status == 404 && error == "no_order" -> Outcome.NoOrder
            status == 403 && error == "email_unconfirmed" -> Outcome.Unconfirmed
            else -> Outcome.Failed
        }
    }

    fun of(error: Throwable): Outcome =
        if (RedeemOutcome.of(error) is RedeemOutcome.Offline) Outcome.Offline else Outcome.Failed

    /**
     * This flow has no sign-in outcome, so a SignedOut refusal gives Failed.
     */
    fun of(refused: RedeemOutcome): Outcome = when (refused) {
        is RedeemOutcome.Offline -> Outcome.Offline
        else -> Outcome.Failed
    }

    /** The order's phone from the body, read as a mobile number; null
     * when absent or unreadable. */
    fun phone(body: String?): String? {
        // A null body throws at !!, which runCatching turns into null.
        val raw = runCatching { JSONObject(body!!).opt("phone") as? String }
            .getOrNull() ?: return null
        return MobileNumber.reading(raw, null).number
    }

    /** The owner name the body carries beside the phone, through
     * [OwnerName.of]. */
    fun name(body: String?): String? = OwnerName.of(
        runCatching { JSONObject(body!!).opt("name") as? String }.getOrNull())

    /** What a found order leaves stored: the trimmed phone and the owner
     * name, each only when present. */
    fun toKeep(phone: String?, name: String?): Map<String, String> = buildMap {
        // A phone of only whitespace is dropped rather than stored empty.
        phone?.trim()?.takeIf { it.isNotEmpty() }?.let { put(PHONE_KEY, it) }
        OwnerName.of(name)?.let { put(NAME_KEY, it) }
    }

    /** Whether to ask for the order: only when signed in and neither a
     * receipt nor a box exists yet. */
    fun asks(signedIn: Boolean, hasReceipt: Boolean, hasBox: Boolean): Boolean =
        signedIn && !hasReceipt && !hasBox

    /** Keys forgotten when the owner signs out. */
    val FORGOTTEN_AT_SIGN_OUT = listOf(NAME_KEY, PHONE_KEY)

    sealed class Outcome(val logLabel: String) {
        /** [phone] and [name] come from the same body, else null. */
        data class Found(
            override val receipt: RedeemReceipt,
            val phone: String? = null,
            val name: String? = null,
        ) : Outcome(if (receipt.already) "found-already" else "found")
        data object NoOrder : Outcome("no-order")
        data object Unconfirmed : Outcome("email-unconfirmed")
        data object Offline : Outcome("offline")
        data object Failed : Outcome("failed")

        open val receipt: RedeemReceipt? get() = null

        // Being final here stops Found's generated toString, so logs show only the label, never
        // the receipt, phone or name.
        final override fun toString(): String = "OrderCode.Outcome($logLabel)"
    }

    // Keys under which the order's name and phone are stored.
    const val NAME_KEY = "onboarding.orderName"
    const val PHONE_KEY = "onboarding.orderPhone"
}
