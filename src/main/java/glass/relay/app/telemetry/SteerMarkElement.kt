/*
 * Carries the arguments of steerControl into the modifier chain: Compose calls create once to
 * build a SteerMarkNode, then update on later recompositions so that node takes the new values in
 * place.
 */
package glass.relay.app.telemetry

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo
import glass.relay.bridge.steer.ControlKind

/** The registration for one marked target — mirrors [SteerMarkNode]'s settable fields. */
internal data class SteerMarkElement(
  val id: String,
  val kind: ControlKind,
  val item: String?,
  val enabled: Boolean,
  val press: (() -> Unit)?,
) : ModifierNodeElement<SteerMarkNode>() {

  override fun create(): SteerMarkNode = SteerMarkNode(id, kind, item, enabled, press)

  /**
   * As a data class, an element equal to the previous one lets Compose skip this call; a different
   * press lambda instance makes them unequal.
   */
  override fun update(node: SteerMarkNode) =
    node.update(id = id, kind = kind, item = item, enabled = enabled, press = press)

  override fun InspectorInfo.inspectableProperties() {
    name = "steerControl"
    properties["id"] = id
    properties["kind"] = kind.wire
    properties["item"] = item
  }
}
