package glass.relay.app.telemetry

import android.view.View
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.SemanticsModifierNode
import androidx.compose.ui.node.TraversableNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.node.findNearestAncestor
import androidx.compose.ui.node.invalidateSemantics
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTag
import glass.relay.bridge.steer.ControlKind
import glass.relay.bridge.steer.SteerBounds
import glass.relay.bridge.steer.SteerControl
import glass.relay.bridge.steer.SteerControls

/**
 * Watches the node's own bounds in the window and registers them as a [SteerControl], and gives the
 * same node its testTag so [SteerLabels] can find it in the semantics tree.
 *
 * Nesting rule: if the nearest enclosing [SteerMarkNode] has the same id and item, this node is part
 * of it and unregisters; otherwise it registers itself.
 */
class SteerMarkNode(
  id: String,
  kind: ControlKind,
  item: String?,
  enabled: Boolean,
  press: (() -> Unit)?,
) : Modifier.Node(),
  GlobalPositionAwareModifierNode,
  SemanticsModifierNode,
  TraversableNode,
  CompositionLocalConsumerModifierNode {

  /**
   * Every SteerMarkNode shares this key, so findNearestAncestor only ever returns another
   * SteerMarkNode.
   */
  override val traverseKey: Any
    get() = SteerMarkKey

  // Initialised from the constructor (create), refreshed by update() on recomposition, so the node
  // can change id/kind/item/enabled in place without being recreated.
  var id: String = id
  var kind: ControlKind = kind
  var item: String? = item
  var enabled: Boolean = enabled
  var press: (() -> Unit)? = press

  private var bounds: SteerBounds? = null
  private var isNested = false
  // The view this node was attached under; its labels are read from this root.
  private var root: View? = null

  override fun onAttach() {
    // Capture the root before publishing: the registration's label reader is built over it.
    root = currentValueOf(LocalView)
    // Nesting is decided on each attach, since the enclosing node can differ from the last attach.
    isNested = insideItself()
    publish()
  }

  override fun onDetach() {
    // Clearing bounds means the first position after a reattach always differs and republishes.
    SteerControls.unregister(this)
    root = null
    bounds = null
  }

  // Republishes only when the node's bounds in the window actually change.
  override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
    // Positions reported for detached coordinates are ignored.
    if (!coordinates.isAttached) return
    val w = coordinates.boundsInWindow()
    val next = SteerBounds(w.left, w.top, w.right, w.bottom)
    if (next != bounds) { bounds = next; publish() }
  }

  /**
   * The tag is what SteerLabels looks up, so it must follow id.
   */
  override fun SemanticsPropertyReceiver.applySemantics() { testTag = id }

  /**
   * Re-init the mutable fields from a fresh recomposed element. Invalidates semantics only when
   * the id changes, then re-checks nesting and republishes if attached.
   */
  fun update(id: String, kind: ControlKind, item: String?, enabled: Boolean, press: (() -> Unit)?) {
    val idChanged = id != this.id
    this.id = id
    this.kind = kind
    this.item = item
    this.enabled = enabled
    this.press = press
    if (isAttached) {
      // Only the tag feeds semantics, so other field changes need no invalidation.
      if (idChanged) invalidateSemantics()
      // A new id or item can make this node start or stop matching its ancestor.
      isNested = insideItself()
      publish()
    }
  }

  /** Nesting rule (see class KDoc). */
  private fun insideItself(): Boolean {
    val ancestor = findNearestAncestor()
    // Both id and item must match; the same id with a different item registers on its own.
    return ancestor != null && ancestor.id == id && ancestor.item == item
  }

  /** Register this node unless it sits inside a same-id, same-item ancestor. */
  private fun publish() {
    if (!isAttached) return
    if (isNested) {
      // Drops an earlier registration made before this node became nested.
      SteerControls.unregister(this)
    } else {
      // The label reader captures the current id, bounds and root, not the node itself.
      val tag = id
      // Copied into locals so the reader keeps this publish's values after later updates.
      val r = root
      val at = bounds
      // With no root the label is null; with no bounds yet, SteerLabels takes the first tagged
      // node.
      SteerControls.register(
        this,
        SteerControl(
          id = id,
          item = item,
          kind = kind,
          enabled = enabled,
          bounds = at,
          label = null,
          press = press,
          // Read on demand from the semantics tree, so the label is what the screen shows when asked.
          readLabel = r?.let { { SteerLabels.read(it, tag, at) } },
          window = r,
        ),
      )
    }
  }
}
