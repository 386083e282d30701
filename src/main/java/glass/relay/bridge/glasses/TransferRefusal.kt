package glass.relay.bridge.glasses

/**
 * Why the device refused a transfer, read from the vendor's message.
 */
enum class TransferRefusal {

   /** Battery too low. */
   LowBattery,

   /** Device busy. */
   DeviceBusy;

   companion object {

      /** How many times a busy refusal is retried. */
      const val BUSY_RETRIES = 3

      /** Delay between retries after a busy refusal. */
      const val BUSY_RETRY_MS = 3_000L

      /**
       * The refusal for a vendor message: a message ending in "battery is too low."
       * is [LowBattery]; anything else, null included, is [DeviceBusy].
       */
      fun of(vendorMessage: String?): TransferRefusal {
         // Null becomes empty, and case and outer spaces are ignored, so " Battery is too LOW. "
         // matches while null or empty gives DeviceBusy.
         val text = (vendorMessage ?: "").trim().lowercase()
         return if (text.endsWith("battery is too low.")) LowBattery else DeviceBusy
      }
   }
}
