package glass.relay.bridge.life

import java.net.URI

/**
 * A scratchpad: a small app with its [kind], size, an optional share
 * [link], an optional made-real mark ([real]) and optional kept
 * metadata ([kept]).
 */
data class Scratchpad(
    val id: String,
    val name: String,                        // shown when there is no kept title
    val summary: String = "",
    val kind: Kind = Kind.Web,
    val files: Int = 0,
    val bytes: Long = 0L,
    val hasEntry: Boolean = true,            // openable; also gates the NoLink line
    val madeAtMs: Long,
    val updatedAtMs: Long = madeAtMs,        // defaults to madeAtMs
    val link: Link? = null,
    // Set once the scratchpad has been asked to be made real, or is.
    val real: Real? = null,
    // Title and sources given when the scratchpad was kept.
    val kept: Kept? = null,
) {
    data class Kept(
        val title: String = "",
        val sources: List<String> = emptyList(),
        val refresh: String = "",
        val keptAtMs: Long,            // epoch ms
    )

    enum class Kind(val wire: String) {
        Web("web"),
        Guide("guide"),
        Tool("tool");
    }

    // A share link paired with its expiry (epoch ms).

    data class Link(
        val url: String,
        val expiresAtMs: Long,        // epoch ms
    ) {
        /**
         * An expiry equal to nowMs already counts as expired.
         */
        fun isExpired(nowMs: Long): Boolean = expiresAtMs <= nowMs
        /**
         * Whole days, truncated: 36 hours left gives 1, and 23 hours gives 0. A past expiry is
         * clamped to 0 rather than going negative.
         */
        fun daysLeft(nowMs: Long): Int =
            maxOf(0, ((expiresAtMs - nowMs) / 86_400_000L).toInt())
    }

    // The made-real mark: whether it is only asked for or live, and
    // what was wanted, an app or a site.

    data class Real(
        val state: State,
        val want: Want,
        val url: String? = null,
        val app: String = "",
        val notes: String = "",
        val atMs: Long,              // epoch ms
    ) {
        enum class State(val wire: String) {
            Asked("asked"),
            Live("live"),
        }
        enum class Want(val wire: String) { App("app"), Site("site") }

        // The host part of url; null when there is no url or it does
        // not parse.

        val host: String?
            get() = url?.let { runCatching { URI(it).host }.getOrNull() }
    }

    // Where the scratchpad stands, as returned by standing().

    sealed class Standing {
        // Live as a site, at this host.

        data class RealAt(val host: String?) : Standing()
        // Live as an app.

        data object NowAnApp : Standing()
        // Asked to be made real, not live yet.

        data class BeingMade(val want: Real.Want) : Standing()
        // Not made real: its kind and its link line.

        data class Plain(val kind: Kind, val link: LinkLine?) : Standing()
    }

    // The state of the share link: none yet, days left, expiring
    // today, or expired.

    sealed class LinkLine {
        data object NoLink : LinkLine()
        data class DaysLeft(val days: Int) : LinkLine()
        data object ExpiresToday : LinkLine()
        data object Expired : LinkLine()
    }

    // The kept title when it is non-empty, else the name.

    val lifeTitle: String
        get() = kept?.title?.takeIf { it.isNotEmpty() } ?: name

    // Updated within the last minute.

    fun updatedJustNow(nowMs: Long): Boolean =
        updatedAtMs >= nowMs - 60_000

    // The kept sources joined by commas; empty when nothing is kept.

    val sourcesLine: String
        get() = kept?.sources.orEmpty().joinToString(", ")

    val canOpen: Boolean get() = hasEntry

    val isLive: Boolean get() = real?.state == Real.State.Live

    val isAsked: Boolean get() = real?.state == Real.State.Asked

    fun standing(nowMs: Long, canShare: Boolean): Standing {
        // A made-real mark takes precedence over the kind and the link. Any state other than Live
        // is treated as still being made.
        real?.let {
            return when {
                it.state == Real.State.Live && it.want == Real.Want.App ->
                    Standing.NowAnApp
                // The host can be null here when the url is missing or does not parse.
                it.state == Real.State.Live -> Standing.RealAt(it.host)
                else -> Standing.BeingMade(it.want)
            }
        }
        return Standing.Plain(kind, linkLine(nowMs, canShare))
    }

    // Null when there is no link and none can be offered.
    fun linkLine(nowMs: Long, canShare: Boolean): LinkLine? {
        // With no link, NoLink is offered only when sharing is allowed and there is an entry to
        // open. Otherwise the result is null and no link line is shown.
        val l = link ?: return if (canShare && hasEntry) LinkLine.NoLink else null
        if (l.isExpired(nowMs)) return LinkLine.Expired
        val d = l.daysLeft(nowMs)
        // A zero here means less than a day is left but the link has not expired, because the
        // expired case has already returned.
        return if (d == 0) LinkLine.ExpiresToday else LinkLine.DaysLeft(d)
    }
}
