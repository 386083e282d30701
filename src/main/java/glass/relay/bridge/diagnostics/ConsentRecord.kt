package glass.relay.bridge.diagnostics

import org.json.JSONObject

/**
 * The persisted consent record, and the wire format it round-trips through.
 *
 * The wire fields are `{v, rev, activity, conversations, source, at, pending,
 * posted_for, server, activity_said, conversations_said}`.
 *
 * @property rev the record's revision; read as 1 when absent from the wire
 * @property pending a change not yet confirmed; kept apart from [activity] /
 *   [conversations] so the confirmed baseline is not lost
 * @property postedFor what the last post covered, or null when nothing has been posted
 * @property server the relay's last reported choice
 * @property activitySaid whether [activity] was explicitly answered; written to the wire only
 *   when false
 */
public data class ConsentRecord(
  public val rev: Int,
  public val activity: Boolean,
  public val conversations: Boolean,
  public val source: ConsentSource,
  public val at: Long,
  public val pending: ConsentPatch?,
  public val postedFor: String?,
  public val server: ConsentChoice?,
  public val activitySaid: Boolean = true,
  public val conversationsSaid: Boolean = true,
) {

  /**
   * The whole confirmed answer as one patch; an axis that was never answered is left null.
   */
  public fun wholeAnswer(): ConsentPatch =
    ConsentPatch(activity = if (activitySaid) activity else null, conversations = if (conversationsSaid) conversations else null, source = source)

  /** Serialises to the wire form (`v: 1`, null for absent nested objects). */
  public fun toJson(): ByteArray = JSONObject().apply {
    // The version is fixed at 1, and parse rejects any other value, so a record written with a
    // different version reads back as null.
    put("v", 1)
    put("rev", rev)
    put("activity", activity)
    put("conversations", conversations)
    put("source", source.wire)
    put("at", at)
    // JSONObject.NULL keeps the key present. Parse reads anything that is not an object as no
    // pending change.
    put("pending", pending?.let { patchJson(it) } ?: JSONObject.NULL)
    put("posted_for", postedFor ?: JSONObject.NULL)
    put("server", server?.let { choiceJson(it) } ?: JSONObject.NULL)
    // These keys are written only when false. Parse reads an absent key as true, so the default
    // round-trips without the key.
    if (!activitySaid) put("activity_said", false)
    if (!conversationsSaid) put("conversations_said", false)
  }.toString().toByteArray(Charsets.UTF_8)

  /**
   * What the consent sheet shows: the pending intent over the server's last report over the
   * local baseline for conversations; waiting while a change is pending or nothing was posted.
   */
  public fun shown(): ConsentState = ConsentState(
    decided = true,
    activity = activity,
    conversations = pending?.conversations ?: server?.conversations ?: conversations,
    waiting = pending != null || postedFor == null,
  )

  public companion object {

    // An absent key, an explicit null or a non-boolean value all read as null.
    private fun JSONObject.flag(key: String): Boolean? = if (isNull(key)) null else opt(key) as? Boolean

    private fun Boolean?.jsonOrNull(): Any = this ?: JSONObject.NULL

    private fun patchJson(p: ConsentPatch): JSONObject = JSONObject()
      .put("activity", p.activity.jsonOrNull())
      .put("conversations", p.conversations.jsonOrNull())
      .put("source", p.source.wire)

    private fun choiceJson(c: ConsentChoice): JSONObject = JSONObject()
      .put("activity", c.activity.jsonOrNull())
      .put("conversations", c.conversations.jsonOrNull())

    /**
     * Parses the wire form. Returns `null` rather than throwing on unreadable data, an unknown
     * version or missing required fields.
     */
    public fun parse(data: ByteArray): ConsentRecord? {
      // A JSON syntax error becomes null instead of an exception.
      val o = runCatching { JSONObject(data.decodeToString()) }.getOrNull() ?: return null
      // optInt gives 0 for a missing "v", so a record without a version is rejected.
      if (o.optInt("v") != 1) return null
      val activity = o.flag("activity") ?: return null
      val conversations = o.flag("conversations") ?: return null
      // An unknown source string rejects the whole record rather than guessing a source.
      val source = ConsentSource.of(o.opt("source") as? String) ?: return null
      val pendingJson = o.opt("pending") as? JSONObject
      // The return inside let exits parse itself, so a pending patch with an unknown source
      // discards the entire record.
      val pending = pendingJson?.let {
        ConsentPatch(
          activity = it.flag("activity"),
          conversations = it.flag("conversations"),
          source = ConsentSource.of(it.opt("source") as? String) ?: return null,
        )
      }
      val serverJson = o.opt("server") as? JSONObject
      // An absent server object leaves server null. Present but null flags stay null inside the
      // choice.
      val server = serverJson?.let { ConsentChoice(activity = it.flag("activity"), conversations = it.flag("conversations")) }
      // A missing "at" reads as 0, and an empty "posted_for" counts as nothing posted.
      return ConsentRecord(
        rev = o.optInt("rev", 1),
        activity = activity,
        conversations = conversations,
        source = source,
        at = o.optLong("at"),
        pending = pending,
        postedFor = (o.opt("posted_for") as? String)?.takeIf { it.isNotEmpty() },
        server = server,
        activitySaid = o.opt("activity_said") as? Boolean ?: true,
        conversationsSaid = o.opt("conversations_said") as? Boolean ?: true,
      )
    }
  }
}
