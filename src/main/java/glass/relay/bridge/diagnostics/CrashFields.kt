package glass.relay.bridge.diagnostics

import java.util.LinkedHashMap

/**
 * Field-count policy for crash / hang events: narrow by default, wide when allowed.
 */
public object CrashFields {

  /** Default field budget. */
  public const val NARROW: Int = 12

  /** Wide field budget. */
  public const val WIDE: Int = 24

  public const val WIDE_SERVER_VERSION: Int = 18

  /** Field selection order, most diagnostic to least. */
  public val PRIORITY: List<String> = listOf(
    "frame0", "frame1", "frame2", "frame3", "frame4", "own", "uuid", "build", "exception", "termination", "last_screen", "thread", "exc", "signal", "delivered_ms", "live", "code",
    "frame5", "frame6", "frame7", "frame8", "frame9", "os",
  )

  /**
   * A key's rank is its position in PRIORITY: "frame0" is 0 and "os" is 22. A lower rank is kept
   * first.
   */
  private val rank: Map<String, Int> = PRIORITY.withIndex().associate { (i, key) -> key to i }

  /** Keeps the [limit] most-diagnostic keys; a map already within budget comes back untouched. */
  public fun <V> trim(fields: Map<String, V>, limit: Int): Map<String, V> {
    // The same map instance is returned, not a copy. For 14 fields and a limit of 12, the two
    // lowest-ranked keys are dropped.
    if (fields.size <= limit) return fields
    // Keys not in PRIORITY rank last, then by name.
    val keep = fields.keys
      .sortedWith(compareBy({ rank[it] ?: Int.MAX_VALUE }, { it }))
      .take(limit)
      .toSet()
    // The kept entries stay in their original order.
    return LinkedHashMap<String, V>().also { out ->
      for ((k, v) in fields) if (k in keep) out[k] = v
    }
  }

  /** Only crash and hang events may use the wide field budget. */
  public fun mayBeWide(kind: AppEventKind): Boolean =
    kind == AppEventKind.Crash || kind == AppEventKind.Hang

  /**
   * Thread name reduced to a coarse class.
   */
  public fun threadClass(name: String?, isMain: Boolean = name == "main"): String {
    if (isMain) return "main"
    // Prefixes are matched after lowercasing. A null name is "other".
    val n = name?.lowercase() ?: return "other"
    return when {
      n.startsWith("binder") -> "binder"
      n.startsWith("rxcomputation") || n.startsWith("rxcached") || n.startsWith("rxnewthread") || n.startsWith("rxsingle") -> "rx"
      // The contains check matches "coroutine" anywhere in the name, so it wins over the okio and
      // bg prefixes checked below.
      n.startsWith("defaultdispatcher") || n.startsWith("kotlinx.coroutines") || n.contains("coroutine") -> "coroutine"
      n.startsWith("okhttp") || n.startsWith("okio") -> "okio"
      // This exact match must precede the "relay-" prefix check, or this thread would be classed
      // "bg".
      n == "relay-hangwatch" -> "hangwatch"
      n.startsWith("relay-") || n.startsWith("app-events") || n.startsWith("pool-") || n.startsWith("thread-") || n.startsWith("asynctask") -> "bg"
      else -> "other"
    }
  }

  /** Field budget: the wide budget when [wide], otherwise the narrow default. */
  public fun limit(wide: Boolean): Int = if (wide) WIDE else NARROW
}
