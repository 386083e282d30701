@file:JvmName("SteerMarkKt")

package glass.relay.app.telemetry

import androidx.compose.ui.Modifier
import glass.relay.bridge.steer.ControlKind

/**
 * Marks a [Modifier] as a steer control target.
 *
 * @param id the stable wire id of the control; also set as the node's test tag.
 * @param kind what class of control it is.
 * @param item the item this control belongs to, or null for a singleton. Part of the control's
 *   identity, so one id can register once per item.
 * @param enabled whether the control is enabled; it is registered either way.
 * @param press the action to run when the control is pressed.
 */
fun Modifier.steerControl(
  id: String,
  kind: ControlKind,
  item: String?,
  enabled: Boolean,
  press: (() -> Unit)?,
): Modifier = this then SteerMarkElement(id, kind, item, enabled, press)
