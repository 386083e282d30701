/*
 * Maps each index to a null content type, after indexing items so an out-of-range index still
 * throws.
 */
package glass.relay.app.viewer

private class ViewerAudioContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
