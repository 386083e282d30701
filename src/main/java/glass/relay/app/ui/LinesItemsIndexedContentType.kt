package glass.relay.app.ui

import kotlin.jvm.internal.Lambda

// Content-type lookup for the conversation rows of Lines.
internal class LinesItemsIndexedContentType(private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
/**
 * Every row reports null, so rows are never told apart by content type.
 */
override fun invoke(index: Int): Any? {
    // Rows carry no content type; the lookup only checks the index.
    items.get(index)
    return null
}
}
