package glass.relay.app.telemetry

import android.os.SystemClock
import android.view.View
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import glass.relay.bridge.steer.SteerBounds

/**
 * Reads a steer target's visible label straight off the app's semantics tree — the "words".
 *
 * A target is looked up by its test tag; the words are its content descriptions and texts, joined.
 * One walk of the tree is reused for a short while, so several reads in a row cost one walk.
 */
object SteerLabels {

  /** How long one walk of the semantics tree is reused for the same root. */
  private const val FRESH_MS = 250L

  /** One semantics node found by tag: its bounds in the window and its words, if any. */
  private class Found(val bounds: Rect, val words: String?)

  /**
   * Uptime millis of the last walk and the root it was for; while cachedRoot is null the cache
   * never hits.
   */
  private var cachedAt = 0L
  private var cachedRoot: View? = null
  private var cached: Map<String, List<Found>> = emptyMap()

  /**
   * The words of the node tagged [id] under [root], or null if there is none.
   *
   * A tag can appear more than once in one window. When [at] is given, the node whose bounds contain
   * its center is taken; if none does, or [at] is null, the first match is used.
   */
  fun read(root: View, id: String, at: SteerBounds?): String? {
    val found = tagged(root)[id].orEmpty()
    if (found.isEmpty()) return null
    if (found.size == 1 || at == null) return found.first().words
    // Center of the target's bounds, e.g. left 10, right 30, top 0, bottom 40 gives (20, 20).
    val point = Offset((at.left + at.right) / 2f, (at.top + at.bottom) / 2f)
    return (found.firstOrNull { it.bounds.contains(point) } ?: found.first()).words
  }

  /**
   * All tagged nodes under [root], grouped by tag. The result is cached for [FRESH_MS] per root; a
   * root without a semantics tree yields an empty map and is not cached.
   */
  private fun tagged(root: View): Map<String, List<Found>> {
    val now = SystemClock.uptimeMillis()
    // Same root by identity and younger than FRESH_MS: a walk at 1000 is reused up to 1249, and
    // 1250 walks again.
    if (root === cachedRoot && now - cachedAt < FRESH_MS) return cached
    // Only Compose roots expose a semantics tree.
    val owner = (root as? RootForTest)?.semanticsOwner ?: return emptyMap()
    val out = HashMap<String, MutableList<Found>>()
    walk(owner.rootSemanticsNode, out)
    // A tag on a child merged into its parent only shows up in the unmerged tree. Tags the merged
    // pass already found keep their merged entries.
    val second = HashMap<String, MutableList<Found>>()
    walk(owner.unmergedRootSemanticsNode, second)
    // Merged entries win; an unmerged list is added only for tags the merged pass never saw.
    for ((tag, list) in second) if (!out.containsKey(tag)) out[tag] = list
    cachedRoot = root; cachedAt = now; cached = out
    return out
  }

  private fun walk(node: SemanticsNode, out: HashMap<String, MutableList<Found>>) {
    node.config.getOrNull(SemanticsProperties.TestTag)?.let {
      // Every node with the tag is kept in tree order, so the first entry is the first one met
      // depth-first.
      out.getOrPut(it) { mutableListOf() }.add(Found(node.boundsInWindow, words(node)))
    }
    for (child in node.children) walk(child, out)
  }

  /** Content descriptions and texts of [node], trimmed, blanks dropped, joined by spaces; null if none. */
  private fun words(node: SemanticsNode): String? {
    val descriptions = node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    // Descriptions come before texts, e.g. ["  Play ", ""] + ["Now"] gives "Play Now".
    val joined = (descriptions + texts)
      .map { it.trim() }
      .filter { it.isNotEmpty() }
      .joinToString(" ")
    // No words is reported as null, the same as no tagged node.
    return joined.ifEmpty { null }
  }
}
