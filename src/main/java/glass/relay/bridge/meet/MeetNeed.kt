package glass.relay.bridge.meet

import glass.relay.bridge.accounts.Said
import org.json.JSONObject

/**
 * What an offer needs doing. The kind is a closed set parsed from the wire; an unknown kind is kept
 * as `Other` rather than dropped.
 */
data class MeetNeed(
  /** The chapter the need belongs to. */
  val chapter: MeetChapter,
  /** What has to be done. */
  val kind: Kind,
  /** The backend's wording for the need, shown as the hint when present. */
  val line: String?,
  /** Only for kinds other than Connect: an absolute HTTPS open.spotify.com URL. */
  val url: String? = null,
  /** Only for Connect: the proposal the need is about. */
  val proposal: MeetProposal? = null,
  /** Only for Connect: the opportunity text from the payload. */
  val opportunity: String? = null,
) {
  sealed class Kind {
    /** Wire: "connect". */
    data object Connect : Kind()

    /** Wire: "open_spotify". */
    data object OpenSpotify : Kind()

    /** Wire: "allow_chrome". */
    data object AllowChrome : Kind()

    /** Wire: "full_disk_access". */
    data object FullDiskAccess : Kind()

    /** A kind this build doesn't recognise, kept with its raw wire value. */
    data class Other(val raw: String) : Kind()

    /** The string key used for the hint when the need brings no line of its own. */
    val fallbackKey: String? get() = when (this) {
      /**
       * Phone kinds and unknown kinds have no fallback, so an Other with no line gets no hint.
       */
      OpenSpotify, Connect, is Other -> null
      AllowChrome -> "meet_need_allow_chrome"
      FullDiskAccess -> "meet_need_full_disk_access"
    }

    /** Kinds handled on the phone, which get no hint. */
    val isPhones: Boolean get() = this == OpenSpotify || this == Connect

    companion object {
      fun of(raw: String): Kind = when (raw) {
        "open_spotify" -> OpenSpotify
        "allow_chrome" -> AllowChrome
        "connect" -> Connect
        "full_disk_access" -> FullDiskAccess
        else -> Other(raw)
      }
    }
  }

  /** The line when there is one, else the kind's fallback key; none for phone kinds. */
  val hint: Said? get() = when {
    // This is checked before the line, so phone kinds stay hint-free even when the backend sends a
    // line.
    kind.isPhones -> null
    line != null -> Said.Box(line)
    // The `!!` is needed because a getter result is not smart-cast after the null check.
    kind.fallbackKey != null -> Said.Key(kind.fallbackKey!!)
    else -> null
  }

  companion object {
    /**
     * Null when the payload is missing, has no known chapter or no kind, or is a Connect without a
     * decodable proposal.
     */
    fun decode(payload: JSONObject?): MeetNeed? {
      payload ?: return null
      val chapter = MeetChapter.of(payload.str("chapter")) ?: return null
      // A missing kind drops the whole need, while an unrecognised one is kept as Other.
      val kind = Kind.of(payload.text("kind") ?: return null)
      return if (kind == Kind.Connect) {
        // The `?: return null` inside the arguments returns from decode, so an undecodable
        // proposal drops the need entirely.
        MeetNeed(
          chapter,
          kind,
          payload.text("line"),
          url = null,
          proposal = MeetProposal.decode(payload.optJSONObject("proposal")) ?: return null,
          opportunity = payload.text("opportunity"),
        )
      } else {
        // An invalid URL only becomes null here; the need itself is still returned.
        MeetNeed(
          chapter,
          kind,
          payload.text("line"),
          url = spotifyUrl(payload.str("url")),
          proposal = null,
          opportunity = null,
        )
      }
    }

    /** The URL kept only when it is an absolute HTTPS open.spotify.com URL. */
    internal fun spotifyUrl(raw: String?): String? {
      val text = webUrl(raw) ?: return null
      val uri = parsed(text) ?: return null
      // The scheme is compared lowercased, so "HTTPS" passes and plain http is rejected.
      if (uri.scheme?.lowercase() != "https") return null

      // The host must match exactly, so other hosts and subdomains are rejected. The text is
      // returned as given.
      return if (uri.host?.lowercase() == "open.spotify.com") text else null
    }
  }
}
