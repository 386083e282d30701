package glass.relay.bridge.redeem

import java.security.MessageDigest

/**
 * Канонический серийник — Crockford Base32, ровно 12 символов без дефисов.
 * Снаружи создаётся только через [of].
 */
class Serial private constructor(val text: String) {
    /** Группировка по четыре символа через дефис для экрана. */
    val grouped: String get() = text.chunked(4).joinToString("-")

    /**
     * Shows the grouped form, for example "ABCD-EFGH-JKMN".
     */
    override fun toString(): String = grouped

    /**
     * Equality and hash depend only on the canonical text.
     */
    override fun equals(other: Any?): Boolean = other is Serial && other.text == text

    override fun hashCode(): Int = text.hashCode()

    companion object {
        /** Алфавит Crockford Base32 (без I, L, O, U). */
        const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

        const val LENGTH = 12

        /** Лимит длины поля ввода, с запасом над [LENGTH]. */
        const val MAXIMUM_TYPED = 64

        /** Разобрать введённое; null — если ввод не даёт валидного серийника. */
        fun of(typed: String): Serial? =
            (SerialEntry.read(typed) as? SerialEntry.Valid)?.serial

        /** Сборка из уже проверенной строки — только внутри модуля. */
        internal fun canonical(text: String): Serial = Serial(text)

        /**
         * Контрольный символ: первый байт SHA-256 от строки в UTF-8, по модулю 32,
         * как индекс в [ALPHABET].
         */
        fun checkSymbol(payload: String): Char {
            val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray())
            // The mask makes the byte 0..255. Because 256 divides evenly by 32, each symbol is
            // equally likely.
            return ALPHABET[(digest[0].toInt() and 0xFF) % ALPHABET.length]
        }

        /** Контрольный символ для полезной части из 11 символов; null — если длина другая. */
        fun checkSymbolForPayload(payload: String): Char? =
            if (payload.codePointCount(0, payload.length) == LENGTH - 1) checkSymbol(payload) else null
    }
}
