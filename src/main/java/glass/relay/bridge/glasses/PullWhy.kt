package glass.relay.bridge.glasses

/**
 * Why a pull failed: the [wire] name reported for it and the [failure] category the import
 * flow uses. [Companion.of] classifies a failure chain of [PullLink]s.
 */
enum class PullWhy(val wire: String, val failure: ImportFailure) {
    /**
     * Several reasons share ImportFailure.WifiJoin or Other; only wire keeps them apart.
     */
    Busy("busy", ImportFailure.Busy),
    LowBattery("low_battery", ImportFailure.LowBattery),
    Disconnected("disconnected", ImportFailure.NotConnected),
    WifiOn("wifi_on", ImportFailure.WifiJoin),
    TransferTimeout("transfer_timeout", ImportFailure.WifiJoin),
    Download("download", ImportFailure.Other),
    Storage("storage", ImportFailure.Other),
    File("file", ImportFailure.Other),
    Aborted("aborted", ImportFailure.Other),
    Permission("permission", ImportFailure.WifiJoin),
    NetworkLost("network_lost", ImportFailure.WifiJoin),
    NetworkUnavailable("network_unavailable", ImportFailure.WifiJoin),
    NoAddress("no_address", ImportFailure.WifiJoin),
    Hotspot("hotspot", ImportFailure.WifiJoin),
    P2p("p2p", ImportFailure.WifiJoin),
    Timeout("timeout", ImportFailure.WifiJoin),
    Refused("refused", ImportFailure.Other),
    Unsupported("unsupported", ImportFailure.Other),
    Cancelled("cancelled", ImportFailure.Cancelled),
    Other("other", ImportFailure.Other);

    companion object {
        /**
         * Links are checked in chain order, and the first one recognised decides. An earlier link
         * therefore outranks a later one.
         */
        fun of(chain: List<PullLink>): PullWhy {
            for (e in chain) {
                val cls = e.className
                // A transfer exception is classified by its code alone; a missing code gives
                // Other.
                if (cls.endsWith("WKFileTransferException")) return ofTransferCode(e.code)
                if (cls.endsWith("WKUnsupportedException")) return Unsupported
                // The leading $ matches only a nested class with exactly this simple name.
                if (cls.endsWith("\$PermissionDenied")) return Permission
                if (cls.endsWith("\$NetworkLost")) return NetworkLost
                if (cls.endsWith("\$NetworkUnavailable")) return NetworkUnavailable
                if (cls.endsWith("\$ResolveOwnerIpFailed")) return NoAddress
                if (cls.endsWith("LocalHotspotException")) return Hotspot
                if (cls.endsWith("P2pException")) return P2p
                // Exact names, so subclasses of these fall through.
                if (cls == "java.util.concurrent.TimeoutException") return Timeout
                if (cls == "java.util.concurrent.CancellationException" ||
                    cls == "java.lang.InterruptedException"
                ) return Cancelled
            }
            // WKOperationException is a fallback. It counts only when no link matched in the first
            // pass, wherever it sits in the chain.
            for (e in chain) if (e.className.endsWith("WKOperationException")) return Refused
            return Other
        }

        /** Maps a transfer exception's numeric code to a reason. */
        fun ofTransferCode(code: Int?): PullWhy = when (code) {
            10 -> Busy
            5 -> LowBattery
            1, 9 -> Disconnected
            13 -> WifiOn
            12 -> TransferTimeout
            6 -> Download
            2, 7 -> Storage
            3, 4, 11 -> File
            8 -> Aborted
            else -> Other
        }

        /** The first code carried in the chain, `null` when no link had one. */
        fun code(chain: List<PullLink>): Int? = chain.firstNotNullOfOrNull { it.code }
    }
}
