package glass.relay.app.ui

import kotlin.jvm.internal.Lambda

// Content-type lookup for the live screen items of Lines.
internal class LinesItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
override fun invoke(index: Int): Any? {
    // An index outside items throws IndexOutOfBoundsException before contentType is called.
    return contentType(items.get(index))
}
}
