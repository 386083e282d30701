package glass.relay.app.ui

/**
 * An index outside items throws, and a wrong-typed item fails only inside key.
 */
class ItemKeyAt<T : Any>(
	private val key: (T) -> Any?,
	private val items: List<Any?>,
) :
	(Int) -> Any?
{
	// the key of the item at the given position
	@Suppress("UNCHECKED_CAST")
	override operator fun invoke(index: Int): Any? = this.key.invoke(this.items[index] as T)
}
