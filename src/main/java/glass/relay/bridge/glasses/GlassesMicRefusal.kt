/*
 * Turns SDK failure signals (an optional numeric code, a message and an exception class name) into
 * a refusal record with a short reason string and, for rejections, an optional parsed status.
 * Fixed reasons are shared companion instances.
 */
package glass.relay.bridge.glasses

data class GlassesMicRefusal(val err: String, val status: Int? = null) {
    /**
     * Only an err of exactly "rejected" counts as coming from the glasses; "sdk_255" does not.
     */
    val byTheGlasses: Boolean get() = err == REJECTED

    companion object {
        const val REJECTED = "rejected"
        val `yield` = GlassesMicRefusal("yield")
        val notConnected = GlassesMicRefusal("not_connected")
        val unsupported = GlassesMicRefusal("unsupported")
        val busy = GlassesMicRefusal("busy")
        val noAudio = GlassesMicRefusal("no_audio")
        val ended = GlassesMicRefusal("ended")
        val mainThread = GlassesMicRefusal("main_thread")
        val unknown = GlassesMicRefusal("unknown")

        fun ofSdk(code: Int?, message: String?, className: String?): GlassesMicRefusal {
            val said = (message ?: "").lowercase()
            return when (code) {
                // With no code, the class name decides; anything without "Timeout" or "Disconnect"
                // becomes an identifier.
                null -> when {
                    (className ?: "").contains("Timeout") -> GlassesMicRefusal("timeout")
                    (className ?: "").contains("Disconnect") -> GlassesMicRefusal("disconnected")
                    else -> GlassesMicRefusal(identifier(className))
                }
                // Keywords are checked in order, so a message with both "rejected" and "timeout"
                // yields rejected.
                255 -> when {
                    "rejected" in said -> GlassesMicRefusal(REJECTED, status(said))
                    "no data" in said -> GlassesMicRefusal("no_data")
                    "timeout" in said -> GlassesMicRefusal("timeout")
                    "unsupported" in said -> unsupported
                    else -> GlassesMicRefusal("sdk_255")
                }
                253 -> GlassesMicRefusal("disconnected")
                254 -> GlassesMicRefusal("state")
                252 -> GlassesMicRefusal("conflict")
                1 -> GlassesMicRefusal("battery")
                2 -> GlassesMicRefusal("incoming")
                else -> GlassesMicRefusal("sdk_${code.coerceIn(-999, 999)}")
            }
        }

        /**
         * Reads up to four digits after "result=": "result=-12" gives -12, and no match gives
         * null.
         */
        private fun status(said: String): Int? =
            Regex("result=(-?\\d{1,4})\\b").find(said)?.groupValues?.get(1)?.toIntOrNull()

        /**
         * "java.io.IOException" becomes "javaioioexception"; an empty result becomes "unknown".
         */
        private fun identifier(className: String?): String =
            (className ?: "").lowercase()
                .filter { it in 'a'..'z' || it in '0'..'9' }
                .take(40)
                .ifEmpty { "unknown" }
    }
}
