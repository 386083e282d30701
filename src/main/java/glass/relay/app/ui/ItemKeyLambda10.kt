package glass.relay.app.ui

// Key for the item at an index, from the caller's key function.
public class ItemKeyLambda10(
  private val key: (Int, Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * Throws IndexOutOfBoundsException when index is outside items. The key function gets both the
   * index and the item.
   */
  override operator fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
