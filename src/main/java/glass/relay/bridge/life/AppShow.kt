package glass.relay.bridge.life

import java.time.LocalDate
import java.time.format.DateTimeParseException
import org.json.JSONObject

/**
 * `app.show`, parsed pure: the wire names an app by id, and `decode` resolves
 * that id against the grid it is given.
 */
data class AppShow(val app: LauncherApp, val date: String = "") {
  companion object {
    const val FRAME = "app.show"

    /** Parse + resolve. Null for a non-object payload, a blank or unknown app
     *  id, or a date that isn't a real calendar day. */
    fun decode(
      payload: Any?, grid: List<LauncherApp>,
    ): AppShow? {
      val o = payload as? JSONObject ?: return null
      // Trimming before ifEmpty makes a whitespace-only id count as missing, so it returns null
      // rather than failing the grid lookup.
      val id = (o.opt("app") as? String)?.trim()?.ifEmpty { null } ?: return null
      val app = grid.firstOrNull { it.id == id } ?: return null
      // A missing or non-string date becomes empty, which is accepted as no date; only a nonempty
      // date must pass isWireDate.
      val date = (o.opt("date") as? String)?.trim().orEmpty()
      if (date.isNotEmpty() && !isWireDate(date)) return null
      return AppShow(app, date)
    }

    /** Exactly ten characters and a date `LocalDate.parse` accepts. */
    fun isWireDate(s: String): Boolean {
      // ISO dates are yyyy-MM-dd, so ten characters means a four-digit year; LocalDate.parse also
      // rejects impossible days such as 2023-02-30.
      if (s.length != 10) return false
      return try {
        LocalDate.parse(s)
        true
      } catch (e: DateTimeParseException) {
        false
      }
    }
  }
}
