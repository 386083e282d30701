package glass.relay.bridge.finance

import java.util.Locale

/** The few words this feature localises itself. */
object FinanceWords {

    /** An in-flight move's status — "Pending". */
    fun pending(locale: Locale): String = if (french(locale)) "En attente" else "Pending"
}
