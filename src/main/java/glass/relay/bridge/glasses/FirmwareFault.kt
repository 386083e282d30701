package glass.relay.bridge.glasses

/**
 * A firmware update that failed: a [code], the [words] to show, and an
 * optional [detail]. The message is the English words.
 */
class FirmwareFault(
    val code: Code,
    val words: UpdateWords,
    val detail: String? = null,
) : Exception(words.english) {

    /**
     * Callers branch on the code; the words carry the text shown.
     */
    enum class Code { Unsupported, LowBattery, TransferFailed, DeviceBusy, Timeout }
}
