package glass.relay.app.steer

import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.steer.ScreenControls
import glass.relay.bridge.steer.SteerBounds
import glass.relay.bridge.steer.SteerControl
import glass.relay.bridge.steer.SteerControls

/**
 * Reads what the app's windows show right now off their semantics trees: the lines of text, the
 * words drawn inside each control, and the clickable things no steer mark registered.
 *
 * The front activity's Compose roots are read, plus the roots the registered controls live in
 * (panels and dialogs). While one of those windows has focus, only it counts as on screen.
 */
object SteerScreenReader {

    /** One node seen on screen. Typed input is never kept as text. */
    internal class Seen(
        val root: View,
        val bounds: SteerBounds,
        val text: String?,
        val words: String?,
        val clickable: Boolean,
        val enabled: Boolean,
        val tag: String?,
    )

    /** One read of the screen. */
    class Screen internal constructor(
        /** The text shown, a line per node, in reading order. */
        val text: List<String>,
        /** Clickable nodes that carry no registered control's id. */
        val unknown: List<ScreenControls.Unknown>,
        private val seen: List<Seen>,
        private val front: Set<View>,
    ) {
        /** Whether [control] is on screen: its view attached and shown, and its window the focused one. */
        fun shown(control: SteerControl): Boolean {
            val view = control.window as? View ?: return true
            if (!view.isAttachedToWindow || !view.isShown) return false
            return front.isEmpty() || view.rootView in front
        }

        /** The words drawn inside [control]'s bounds, in reading order; null when there are none. */
        fun words(control: SteerControl): String? {
            val at = control.bounds ?: return null
            val root = (control.window as? View)?.rootView
            return seen.filter { (root == null || it.root.rootView === root) && inside(it.bounds, at) }
                .mapNotNull { it.words }.distinct().joinToString(" ").ifEmpty { null }
        }
    }

    fun read(): Screen {
        val roots = composeRoots()
        val front = roots.map { it.rootView }.filter { it.hasWindowFocus() }.toSet()
        val seen = ArrayList<Seen>()
        for (view in roots) {
            if (!view.isShown) continue
            if (front.isNotEmpty() && view.rootView !in front) continue
            walk(view, (view as RootForTest).semanticsOwner.rootSemanticsNode, seen)
        }
        val rtl = roots.firstOrNull()?.layoutDirection == View.LAYOUT_DIRECTION_RTL
        val ids = SteerControls.snapshot().mapNotNull { it.id }.toSet()
        val text = ScreenControls.readingOrder(seen.filter { it.text != null }, { it.bounds }, rtl).mapNotNull { it.text }
        val unknown = seen.filter { it.clickable && (it.tag == null || it.tag !in ids) }
            .map { ScreenControls.Unknown(it.bounds, it.words, it.enabled) }
        return Screen(text, unknown, seen, front)
    }

    /** Moves accessibility focus to the node tagged [id] nearest [bounds], under [anchor] when it is a root. */
    fun focus(id: String, bounds: SteerBounds, anchor: View?) {
        val roots = if (anchor is RootForTest) listOf(anchor) else composeRoots()
        for (view in roots) {
            val owner = (view as RootForTest).semanticsOwner
            val node = tagged(owner.rootSemanticsNode, id, bounds) ?: tagged(owner.unmergedRootSemanticsNode, id, bounds) ?: continue
            view.accessibilityNodeProvider?.performAction(node.id, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null)
            return
        }
    }

    /** The Compose roots in the front activity's window and in the registered controls' windows. */
    private fun composeRoots(): List<View> {
        val out = ArrayList<View>()
        fun collect(view: View) {
            if (view is RootForTest) { if (out.none { it === view }) out.add(view); return }
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        Telemetry.activity?.window?.decorView?.let(::collect)
        for (control in SteerControls.snapshot()) (control.window as? View)?.let(::collect)
        return out.filter { it.isAttachedToWindow }
    }

    private fun walk(root: View, node: SemanticsNode, into: MutableList<Seen>) {
        val config = node.config
        val b = node.boundsInWindow
        if (b.width >= 1f && b.height >= 1f) {
            val typed = config.contains(SemanticsProperties.EditableText) || config.contains(SemanticsProperties.Password)
            val text = if (typed) null else config.getOrNull(SemanticsProperties.Text).orEmpty()
                .map { it.text.trim() }.filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
            val described = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                .map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { null }
            val words = listOfNotNull(described, text).joinToString(" ").ifEmpty { null }
            val clickable = config.contains(SemanticsActions.OnClick)
            if (text != null || words != null || clickable) {
                into.add(Seen(root, SteerBounds(b.left, b.top, b.right, b.bottom), text, words, clickable,
                    !config.contains(SemanticsProperties.Disabled), config.getOrNull(SemanticsProperties.TestTag)))
            }
        }
        for (child in node.children) walk(root, child, into)
    }

    /** The node tagged [id] whose bounds hold [at]'s centre, else the first one tagged [id]. */
    private fun tagged(root: SemanticsNode, id: String, at: SteerBounds): SemanticsNode? {
        val found = ArrayList<SemanticsNode>()
        fun look(node: SemanticsNode) {
            if (node.config.getOrNull(SemanticsProperties.TestTag) == id) found.add(node)
            for (child in node.children) look(child)
        }
        look(root)
        val x = (at.left + at.right) / 2f
        val y = (at.top + at.bottom) / 2f
        return found.firstOrNull { val b = it.boundsInWindow; x >= b.left && x < b.right && y >= b.top && y < b.bottom }
            ?: found.firstOrNull()
    }

    /** Whether [inner]'s centre lies within [outer]. */
    private fun inside(inner: SteerBounds, outer: SteerBounds): Boolean {
        val x = (inner.left + inner.right) / 2f
        val y = (inner.top + inner.bottom) / 2f
        return x >= outer.left && x <= outer.right && y >= outer.top && y <= outer.bottom
    }
}
