package glass.relay.bridge.viewer

import glass.relay.bridge.feed.DoneWire
import glass.relay.bridge.jobs.DoneFilm
import glass.relay.bridge.work.WorkJson
import glass.relay.bridge.work.WorkJsonMismatch
import glass.relay.bridge.work.WorkNote
import glass.relay.bridge.work.WorkOutput
import glass.relay.bridge.work.WorkTested

import java.io.File
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads finished outputs through [OutputDoor]. Every GET passes the same status guard
 * ([check]); a non-2xx answer becomes an [OutputFault]. The reader never mutates anything
 * and makes no retries.
 */
class OutputReader(private val door: OutputDoor) {
  companion object {
    /** Timeout for ordinary reads. */
    const val READ_TIMEOUT_MS = 15_000L

    /** Timeout for a streamed file download. */
    const val DOWNLOAD_TIMEOUT_MS = 60_000L

    /**
     * The path-safe form of an id: only letters, digits, hyphen and underscore are kept,
     * so nothing else (a slash, whitespace, a dot) ever enters a built path.
     */
    fun segment(id: String): String {
      val safe = id.filter { it.isLetterOrDigit() || it == '-' || it == '_' }
      return safe
    }

    fun outputPath(id: String): String = "/v1/outputs/" + segment(id)

    /** A version number below 1 is clamped to 1. */
    fun versionPath(id: String, version: Int): String =
      outputPath(id) + "/versions/" + maxOf(1, version)

    /** The file address; a non-empty [path] is passed as a percent-encoded query value. */
    fun filePath(output: String, version: Int, path: String? = null): String {
      val base = versionPath(output, version) + "/file"
      return if (path.isNullOrEmpty()) base
      // Spaces are sent as %20 rather than the form-encoding '+'.
      else base + "?path=" + URLEncoder.encode(path, "UTF-8").replace("+", "%20")
    }

    fun picturePath(output: String, version: Int): String = versionPath(output, version) + "/picture"

    fun snapshotPath(note: String): String = "/v1/notes/" + segment(note) + "/snapshot"

    /**
     * Status guard: 404 is [OutputFault.Missing], 410 is [OutputFault.Gone], anything else
     * outside 2xx is [OutputFault.Refused]. Every 2xx passes.
     */
    internal fun check(status: Int) {
      when {
        status == 404 -> throw OutputFault.Missing()
        status == 410 -> throw OutputFault.Gone()
        status !in 200..299 -> throw OutputFault.Refused(status)
      }
    }

    /** A version row from its JSON. */
    internal fun readVersion(j: WorkJson): WorkVersion = WorkVersion(
      output = j.string("output"),
      n = j.int("") ?: throw WorkJsonMismatch(),
      change = j.string("change"),
      from = j.int("from"),
      madeAt = j.long("made_at"),
      size = j.long("size"),
      files = j.int("files"),
      kept = j.bool("kept"),
      commit = j.string("commit"),
      tested = j.obj("tested")?.let(WorkTested::read),
      picture = j.bool("picture"),
    )

    /** Control and format characters. */
    private fun isControl(cp: Int): Boolean {
      val type = Character.getType(cp)
      return type == Character.CONTROL.toInt() || type == Character.FORMAT.toInt()
    }

    /**
     * A decoded list parsed whole or not at all — a non-object element fails the list, not
     * the element. `null` ⇒ unreadable.
     */
    internal fun <T> decodeList(array: JSONArray, read: (WorkJson) -> T): List<T>? = try {
      List(array.length()) { i ->
        val o = array.opt(i) as? JSONObject ?: throw WorkJsonMismatch()
        read(WorkJson(o))
      }
    } catch (_: WorkJsonMismatch) { null }

    /** The files list parsed whole or not at all. */
    fun filesOf(body: String): List<OutputFile>? = try {
      decodeList(org.json.JSONArray(body), OutputFile::read)
    } catch (_: Exception) { null }

    /** The relative path a download is cached at. */
    fun cachePath(path: String?, name: String?): String {
      val base = fileName(path, name) // the sanitised basename
      if (path.isNullOrEmpty()) return base
      // Every folder level is sanitised like the basename.
      val folders = path.split(*charArrayOf()).filter { it.isNotEmpty() }.dropLast(1)
        .map { fileName(it, null) }
      return (folders + base).joinToString("/")
    }

    /**
     * The safe local name a download takes: the last segment of the first non-empty of
     * [path] and [name]. Slash, backslash, colon and every control or format character are
     * replaced one for one with '-'; an empty, "." or ".." result becomes "file", and the
     * result is cut to 120 characters.
     */
    fun fileName(path: String?, name: String?): String {
      val source = listOfNotNull(path, name).firstOrNull { it.isNotEmpty() } ?: "file"
      val trimmed = source.trimEnd(*charArrayOf())
      val basename = trimmed.substringAfterLast('/').ifEmpty { source }
      val safe = StringBuilder()
      var i = 0
      while (i < basename.length) {
        val scalar = basename.codePointAt(i)
        if (scalar != '/'.code && scalar != '\\'.code && scalar != ':'.code && !isControl(scalar)) {
          safe.appendCodePoint(scalar)
        } else {
          safe.append('-')
        }
        i += Character.charCount(scalar)
      }
      val result = safe.toString()
      return when {
        result.isEmpty() || result == "." || result == ".." -> "file"
        else -> result.take(120)
      }
    }
  }

  /** The output itself. */
  fun output(id: String): WorkOutput =
    one(outputPath(id), WorkOutput::read)

  /** This output's versions. */
  fun versions(id: String): List<WorkVersion> =
    list(outputPath(id) + "/versions", ::readVersion)

  /** One version's files. */
  fun files(id: String, version: Int): List<OutputFile> =
    list(versionPath(id, version) + "/files", OutputFile::read)

  /** The run table, exactly as the bridge counted it. */
  fun table(id: String, version: Int): OutputTable =
    one(versionPath(id, version) + "/table", OutputTable::read)

  /** The transcript, sorted by time. */
  fun transcript(id: String, version: Int): List<OutputTranscriptLine> =
    list(versionPath(id, version) + "/transcript", OutputTranscriptLine::read).sortedBy { it.at }

  fun diff(id: String, version: Int): OutputDiff =
    one(versionPath(id, version) + "/diff", OutputDiff::read)

  fun compare(id: String, a: Int, b: Int): OutputCompare =
    one(outputPath(id) + "/compare?a=" + a + "" + b, OutputCompare::read)

  /** This output's notes. */
  fun notes(id: String): List<WorkNote> =
    list(outputPath(id) + "/notes", WorkNote::read)

  /** The note's snapshot address. */
  fun snapshotURL(note: String): String = url(snapshotPath(note))

  /**
   * Resolves a stored picture token: a matching relative token goes through the door, an
   * absolute https URL is used as is, and anything else falls back to the version's picture.
   */
  fun comparePicture(raw: String?, output: String, version: Int): String =
    when {
      raw != null && raw.startsWith("") -> url(raw.substringBefore('?'))
      raw != null && raw.lowercase().startsWith("https://") -> raw
      else -> pictureURL(output, version)
    }

  /** The version's picture address. */
  fun pictureURL(output: String, version: Int): String = url(picturePath(output, version))

  // --- documents ---

  /** GET [path] through the door, status guard passed. */
  fun bytes(path: String): ByteArray = body(path)

  /** The address of a version's file. */
  fun fileURL(output: String, version: Int, path: String? = null): String =
    url(filePath(output, version, path))

  /** The door's address for [path]; a door with no address is unreachable. */
  private fun url(path: String): String = door.url(path) ?: throw OutputFault.Unreachable("no door")

  /**
   * Downloads a file whole or not at all: it is streamed to a temp file and renamed on a
   * clean end, so a partial is never published. An existing final file is reused.
   */
  fun download(output: String, version: Int, path: String? = null, name: String? = null, into: File): File {
    val folder = File(File(into, segment(output)), "" + version)
    val target = File(folder, cachePath(path, name))
    if (target.exists()) return target
    target.parentFile?.mkdirs()
    val temp = File(target.parentFile, ".${target.name}.part")
    val answer = door.stream(filePath(output, version, path), temp, DOWNLOAD_TIMEOUT_MS)
    if (answer.status != 200) {
      temp.delete() // a failed answer never publishes its body
      check(answer.status)
    }
    target.delete()
    if (!temp.renameTo(target)) {
      temp.delete()
      throw OutputFault.Unreadable()
    }
    return target
  }

  /** The film document for [version], parsed by [DoneWire]. */
  fun film(id: String, version: Int): DoneFilm? {
    val raw = body(versionPath(id, version) + "/film")
    val json = try {
      JSONObject(String(raw, Charsets.UTF_8))
    } catch (_: Exception) {
      throw OutputFault.Unreadable()
    }
    return DoneWire.film(json)
  }

  /** A film frame's bytes; a negative [seq] is clamped to 0. */
  fun filmFrame(id: String, version: Int, seq: Int): ByteArray =
    bytes(versionPath(id, version) + "/film/" + maxOf(0, seq))

  // --- reads ---

  private fun body(path: String): ByteArray {
    val answer = door.get(path, READ_TIMEOUT_MS)
    check(answer.status)
    return answer.body
  }

  private fun <T> one(path: String, read: (WorkJson) -> T): T {
    val text = String(body(path), Charsets.UTF_8)
    val objectJson = try {
      JSONObject(text)
    } catch (_: Exception) {
      throw OutputFault.Unreadable()
    }
    val decoded = WorkJson.decode(objectJson, read)
    return decoded ?: throw OutputFault.Unreadable()
  }

  private fun <T> list(path: String, read: (WorkJson) -> T): List<T> {
    val text = String(body(path), Charsets.UTF_8)
    val array = try {
      JSONArray(text)
    } catch (_: Exception) {
      throw OutputFault.Unreadable()
    }
    return decodeList(array, read) ?: throw OutputFault.Unreadable()
  }
}
