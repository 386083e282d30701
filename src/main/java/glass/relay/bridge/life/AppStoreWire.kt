package glass.relay.bridge.life

import org.json.JSONArray
import org.json.JSONObject

/**
 * The store frames, decoded pure: every string is clipped and every list is
 * capped, and a malformed reply decodes to empty values rather than failing.
 */
object AppStoreWire {
  const val CATALOG = "store.catalog"
  const val SHEET = "store.sheet"
  const val WRITTEN = "store.written"
  const val INSTALL = "store.install"
  const val FORGET = "store.forget"
  const val WRITE = "store.write"
  const val REQUEST = "store.request"

  /**
   * String caps count characters and list caps count entries; anything past a list cap is ignored,
   * not an error.
   */
  object Caps {
    const val APPS = 500
    const val CATEGORIES = 24
    const val ID = 128
    const val NAME = 64
    const val DESCRIPTION = 200
    const val AUTHOR = 64
    const val VERSION = 32
    const val ORIGIN = 200
    const val PERMISSIONS = 16
    const val BRIEF = 4000
    const val NOTES = 400
    const val FAILURE = 400
  }

  /** A hostile agent stays a frame, not an OOM: every string in every frame is
   *  clipped through one rule. */
  private fun clip(value: Any?, max: Int): String =
    Wire.clip(value as? String, max, true)

  /** Missing or malformed fields fall back to empty values; bad entries are
   *  skipped. */
  fun catalog(payload: Any?): StoreCatalog {
    // A non-object payload decodes like an empty object, so every field takes its fallback.
    val o = payload as? JSONObject ?: JSONObject()
    val apps = mutableListOf<StoreListing>()
    (o.opt("apps") as? JSONArray)?.let { arr ->
      for (index in 0 until minOf(arr.length(), Caps.APPS)) {
        listing(arr.opt(index))?.let(apps::add)
      }
    }
    val categories = mutableListOf<StoreCategory>()
    (o.opt("categories") as? JSONArray)?.let { arr ->
      for (index in 0 until minOf(arr.length(), Caps.CATEGORIES)) {
        val c = arr.opt(index) as? JSONObject ?: continue
        val id = clip(c.opt("id"), 64)
        val title = clip(c.opt("title"), Caps.NAME)
        if (id.isNotEmpty() && title.isNotEmpty()) categories.add(StoreCategory(id, title))
      }
    }
    // Without an echo object the query is empty text, empty category and installedOnly false.
    val echo = o.opt("echo") as? JSONObject
    return StoreCatalog(
      registry = clip(o.opt("registry"), 200),
      apps = apps,
      categories = categories,
      canWrite = o.opt("canWrite") as? Boolean ?: false,
      unreachable = clip(o.opt("unreachable"), Caps.FAILURE),
      echo = StoreQuery(
        text = clip(echo?.opt("query"), 64),
        category = clip(echo?.opt("category"), 64),
        installedOnly = echo?.opt("installedOnly") as? Boolean ?: false,
      ),
    )
  }

  /** One bad entry drops that row, not the catalog. Ids must be reverse-DNS
   *  and within the id cap, and a row needs a name. */
  private fun listing(entry: Any?): StoreListing? {
    val o = entry as? JSONObject ?: return null
    // The id is not clipped: an over-long id drops the row, because truncating it could name a
    // different app.
    val id = (o.opt("id") as? String)
      ?.takeIf { it.length <= Caps.ID && glass.relay.bridge.life.AppCatalog.isReverseDNS(it) }
      ?: return null
    val name = clip(o.opt("name"), Caps.NAME).takeIf(String::isNotEmpty) ?: return null
    // upgradable is read only when installed is true and is otherwise false, whatever the payload
    // says.
    val installed = o.opt("installed") as? Boolean ?: false
    return StoreListing(
      id = id,
      name = name,
      description = clip(o.opt("description"), Caps.DESCRIPTION),
      author = clip(o.opt("author"), Caps.AUTHOR),
      version = clip(o.opt("version"), Caps.VERSION),
      category = clip(o.opt("category"), 64),
      origin = clip(o.opt("origin"), Caps.ORIGIN),
      installed = installed,
      installedVersion = clip(o.opt("installedVersion"), Caps.VERSION),
      upgradable = if (installed) o.opt("upgradable") as? Boolean ?: false else false,
      local = o.opt("local") as? Boolean ?: false,
    )
  }

  fun written(payload: Any?): StoreWritten {
    val o = payload as? JSONObject ?: JSONObject()
    val permissions = mutableListOf<String>()
    (o.opt("permissions") as? JSONArray)?.let { arr ->
      for (index in 0 until minOf(arr.length(), Caps.PERMISSIONS)) {
        val p = clip(arr.opt(index), 200)
        if (p.isNotEmpty()) permissions.add(p)
      }
    }
    // An appId that isn't reverse-DNS becomes blank.
    val appId = clip(o.opt("appId"), Caps.ID).takeIf(glass.relay.bridge.life.AppCatalog::isReverseDNS).orEmpty()
    return StoreWritten(
      appID = appId,
      name = clip(o.opt("name"), Caps.NAME),
      notes = clip(o.opt("notes"), Caps.NOTES),
      permissions = permissions,
      failed = clip(o.opt("failed"), Caps.FAILURE),
    )
  }

  /** The browse params: empty defaults are dropped, so absence means "no
   *  filter". */
  fun request(q: StoreQuery): JSONObject = JSONObject().apply {
    val text = q.text.trim()
    // The query is trimmed and capped at 64 characters, the same cap the catalog's echo uses;
    // category is sent unclipped.
    if (text.isNotEmpty()) put("query", text.take(Caps.NAME))
    if (q.category.isNotEmpty()) put("category", q.category)
    if (q.installedOnly) put("installedOnly", true)
  }

  /** A request naming one app. */
  fun app(id: String): JSONObject = JSONObject().put("appId", id)

  /** Null for a blank or over-cap brief. */
  fun write(brief: String): JSONObject? {
    val text = brief.trim()
    // The cap is checked after trimming, so surrounding whitespace doesn't count; an over-cap
    // brief is rejected, not truncated.
    if (text.isEmpty() || text.length > Caps.BRIEF) return null
    return JSONObject().put("brief", text)
  }
}
