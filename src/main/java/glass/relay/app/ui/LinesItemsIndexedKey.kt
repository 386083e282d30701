package glass.relay.app.ui

import kotlin.jvm.internal.Lambda

// Key lookup for the conversation rows of Lines.
internal class LinesItemsIndexedKey(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) :
    Lambda<Any?>(1), Function1<Int, Any?> {
override fun invoke(index: Int): Any? {
    // Both the position and the item are passed, so a key may depend on either. An index outside
    // items throws before key is called.
    return key(index, items.get(index))
}
}
