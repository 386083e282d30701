package glass.relay.bridge.ui

import glass.relay.bridge.conversation.Characters

/**
 * The assistant's own view as the drawn surface reads it. Views from other apps are refused.
 */
class DrawnView private constructor(val view: AppView.Rendered) {

    /** Whether the view asks a question. */
    val asks: Boolean
        get() = view.question != null

    /**
     * A view that asks a question cannot be dismissed.
     */
    val isDismissable: Boolean
        get() = !asks

    /** Keyed by the view's action id, or by its text when it has none. */
    val id: String
        get() = view.actionId ?: "drawn.${view.text().hashCode()}"

    val options: List<AppView.Option>
        get() = view.options

    val isConfirmation: Boolean
        get() = view.question is AppView.Block.Confirm

    /** The question's note placeholder, when it has one. */
    val notePlaceholder: String?
        get() =
            when (val q = view.question) {
                is AppView.Block.Confirm -> q.note
                is AppView.Block.Choose -> q.note
                else -> null
            }

    /**
     * What pressing [pressing] with [note] answers, or `null` when the view asks nothing or
     * carries no reply handle.
     */
    fun answer(pressing: AppView.Option, note: String): DrawnAnswer? {
        if (!asks) return null
        // A question without an action id has nowhere to send its reply, so no answer is made.
        val actionId = view.actionId ?: return null
        val approved: Boolean
        val option: String?
        if (isConfirmation) {
            // Only an option with id "yes" approves a confirmation; any other press, including an
            // unexpected id, declines.
            approved = pressing.id == "yes"
            option = null
        } else {
            // Picking any option of a choice approves; which one is carried in option.
            approved = true
            option = pressing.id
        }
        // Trimmed and bounded here, which is what DrawnAnswer's note expects.
        return DrawnAnswer(actionId, approved, option, Characters.prefix(note.trim(), 2000))
    }

    /**
     * Equality follows the wrapped view alone.
     */
    override fun equals(other: Any?): Boolean = other is DrawnView && other.view == view

    override fun hashCode(): Int = view.hashCode()

    companion object {
        /** The only app whose views the drawn surface shows. */
        const val ASSISTANT_APP_ID = "glass.relay.assistant"

        /** The view as the drawn surface is allowed to show it, or `null` for another app's view. */
        fun of(view: AppView.Rendered): DrawnView? =
            if (view.app == ASSISTANT_APP_ID) DrawnView(view) else null
    }
}
