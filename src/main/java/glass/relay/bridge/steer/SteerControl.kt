package glass.relay.bridge.steer

/**
 * One clickable thing the glass can currently show.
 */
data class SteerControl(
    val id: String?,            // stable id (null = clickable but unnamed)
    val item: String?,          // set when the control is a row of a list anchored to `id`
    val kind: ControlKind,
    val enabled: Boolean,
    val bounds: SteerBounds?,
    val label: String?,         // explicit label override
    val press: (() -> Unit)?,   // the handler the view would invoke itself
    /** Read at ask time when no explicit label is set. */
    val readLabel: (() -> String?)? = null,
    /** The window the control belongs to, if any. */
    val window: Any? = null,
) {
    /**
     * An explicit label always wins; otherwise readLabel runs on each call, so the text is
     * whatever the view reports at ask time.
     */
    fun labelNow(): String? = label ?: readLabel?.invoke()
}
