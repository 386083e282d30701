package glass.relay.bridge.redeem

import glass.relay.bridge.account.AccountState

/**
 * Решение перед отправкой редима. Вход проверяется первым: без аккаунта запрос не собирается.
 *
 *  * [NeedsAccount] — входа нет, запрос не собирается.
 *  * [NeedsSerial] — серийник не читается: причина в [fault], на сервер не идти.
 *  * [Ready] — всё на месте: собранный [RedeemRequest].
 */
sealed class RedeemGate {

    /**
     * No fields, so every missing-account result is the same object.
     */
    data object NeedsAccount : RedeemGate()

    data class NeedsSerial(val entry: SerialEntry) : RedeemGate()

    /** Причина, по которой отправлять нечего; у [Ready] — null. */
    val fault: RedeemCopy?
        get() = when (this) {
            /**
             * A blank token counts as not signed in, the same as null.
             */
            NeedsAccount -> RedeemCopy.SignInFirst
            is NeedsSerial -> entry.fault
            is Ready -> null
        }

    /** Собранный запрос; есть только у [Ready]. */
    open val request: RedeemRequest?
        get() = null

    data class Ready(override val request: RedeemRequest) : RedeemGate()

    companion object {
        /**
         * Собирает решение из данных флоу редима.
         *
         * @param accessToken access-токен аккаунта; null/blank — входа нет.
         * @param mac MAC Моста ([RedeemRequest.canonicalMac] убирает любые разделители).
         * @param entry снимок поля серийника.
         * @param zone IANA-таймзона телефона.
         */
        fun of(
            accessToken: String?,
            mac: String?,
            entry: SerialEntry,
            zone: String? = RedeemRequest.deviceZone(),
        ): RedeemGate {
            // The account is checked before the serial, so a missing sign-in wins even when the
            // serial field is also bad.
            if (accessToken.isNullOrBlank()) return NeedsAccount
            // NeedsSerial keeps the whole entry, so its fault comes from the entry's own reading.
            val serial = entry.serial ?: return NeedsSerial(entry)
            return Ready(
                RedeemRequest(
                    serial = serial,
                    mac = RedeemRequest.canonicalMac(mac),
                    tz = zone,
                ),
            )
        }

        /** Вход с состоянием аккаунта: access-токен берётся из его сессии. */
        fun of(account: AccountState, mac: String?, entry: SerialEntry): RedeemGate =
            of(account.session?.accessToken, mac, entry)
    }
}
