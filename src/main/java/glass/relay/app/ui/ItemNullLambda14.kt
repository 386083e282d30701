package glass.relay.app.ui

// Content type for the item at an index: always null.
public class ItemNullLambda14(private val items: List<Any?>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    // Read only for its bounds check, so an out-of-range index throws like the key lambda.
    items[index]
    return null
  }
}
