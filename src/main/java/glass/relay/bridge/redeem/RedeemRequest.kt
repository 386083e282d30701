package glass.relay.bridge.redeem

import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Данные запроса редима, собранные [RedeemGate].
 *
 * @param serial канонический серийник ([Serial]).
 * @param mac MAC по [canonicalMac]; поле опционально.
 * @param tz IANA-таймзона телефона; поле опционально.
 */
class RedeemRequest internal constructor(
    val serial: Serial,
    val mac: String?,
    val tz: String?,
) {
    /** Тело POST; поля со значением null не передаются. */
    val body: Map<String, String>
        get() = buildMap {
            // serial is always present; mac and tz are added only when non-null.
            put("serial", serial.text)
            mac?.let { put("mac", it) }
            tz?.let { put("tz", it) }
        }

    /**
     * JSON-тело. Ключи — в алфавитном порядке, строки кавычит [JSONObject.quote].
     */
    fun jsonBody(): String = body.toSortedMap().entries.joinToString(",", "{", "}") { (key, value) ->
        JSONObject.quote(key) + ":" + JSONObject.quote(value)
    }

    /** Не выводит ни серийник, ни MAC. */
    override fun toString(): String = "RedeemRequest(serial: ••••, mac: ••••, tz: ${tz ?: "—"})"

    /**
     * serial, mac and tz are all compared, matching the fields that end up in the body.
     */
    override fun equals(other: Any?): Boolean =
        other is RedeemRequest && other.serial == serial && other.mac == mac && other.tz == tz

    /**
     * tz is left out of the hash; equal requests still hash alike because equals also compares tz.
     */
    override fun hashCode(): Int = 31 * serial.hashCode() + (mac?.hashCode() ?: 0)

    companion object {
        /**
         * Каноничный вид MAC: заглавные hex-пары через двоеточие (`AA:BB:CC:DD:EE:FF`).
         * Все прочие символы снимаются; null — если в остатке не ровно 12 hex-символов.
         */
        fun canonicalMac(text: String?): String? {
            if (text == null) return null
            // Uppercasing first lets lowercase hex count. Every other character, including letters
            // past F, is dropped silently.
            val hex = text.uppercase(Locale.ROOT).filter {
                it in '0'..'9' || it in 'A'..'F'
            }
            if (hex.length != 12) return null
            // For example, "aa-bb.cc dd:ee:ff" becomes "AA:BB:CC:DD:EE:FF".
            return hex.chunked(2).joinToString(":")
        }

        /**
         * IANA-таймзона устройства; null — если id пуст, длиннее 64 символов или содержит
         * что-то кроме ASCII-букв, цифр и `_+/-`.
         */
        fun deviceZone(zone: String = TimeZone.getDefault().id): String? {
            if (zone.isEmpty() || zone.length > 64) return null
            // isLetterOrDigit also accepts non-ASCII letters, so the code < 0x80 check keeps the
            // id ASCII-only.
            val ok = zone.all {
                (it.isLetterOrDigit() && it.code < 0x80) || it in "_+/-"
            }
            return if (ok) zone else null
        }
    }
}
