package glass.relay.bridge.conversation

/** Whether the reader is at the foot of the conversation. */
object ConversationFoot {
    /**
     * [footBelowPx] is the distance from the viewport's top edge to the foot of the last item;
     * the reader is at the foot when it lies within [viewportPx]. A viewport with no size
     * counts as at the foot; an unknown foot (null) does not.
     */
    fun atFoot(footBelowPx: Int?, viewportPx: Int): Boolean =
        viewportPx <= 0 || (footBelowPx != null && footBelowPx <= viewportPx)
}
