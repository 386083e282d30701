@file:JvmName("TapsKt")

package glass.relay.app.telemetry

import glass.relay.bridge.diagnostics.AppEventTapStyle
import glass.relay.bridge.steer.ControlKind

/** Wraps [action] so that using the control records a tap named [id] before the handler runs. */
fun tapped(
    id: String,
    kind: ControlKind,
    style: AppEventTapStyle = AppEventTapStyle.Button,
    action: () -> Unit,
): () -> Unit =
    { Taps.explicit(id, style, action) }

/** Like [tapped], for handlers that take the value they were given. */
fun <T> tappedWith(
    id: String,
    kind: ControlKind,
    style: AppEventTapStyle = AppEventTapStyle.Row,
    action: (T) -> Unit,
): (T) -> Unit = { given -> Taps.explicit(id, style) { action(given) } }
