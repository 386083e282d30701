package glass.relay.app.ui

/**
 * Reports an approval's outcome to [done] and, when it succeeded, passes [on] to
 * [onApproved] if one is set.
 */
private class ApprovalNotifier(
    private val done: (Boolean) -> Unit,
    private val ok: Boolean,
    private val onApproved: ((Boolean) -> Unit)?,
    private val on: Boolean,
) {
    operator fun invoke() {
        // done always hears the outcome first; onApproved runs only on success, and not at all
        // when null.
        done(ok)
        if (ok) onApproved?.invoke(on)
    }
}
