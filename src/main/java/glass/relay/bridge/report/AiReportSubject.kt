package glass.relay.bridge.report

/**
 * What a report is about: the [answer] text as the person saw it, and the id it is known by
 * ([answerId], e.g. `seq:12`, `card:…`, `done:…`), when it has one.
 */
data class AiReportSubject(
    val answer: String,
    val answerId: String? = null,
)
