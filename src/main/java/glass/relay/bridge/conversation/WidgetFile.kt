package glass.relay.bridge.conversation

/** One file of a widget: its [path], content [type] and [data]. */
class WidgetFile(val path: String, val type: String, val data: ByteArray) {
    /**
     * ByteArray equals compares identity, so data is compared by content, and hashCode matches it.
     */
    override fun equals(other: Any?) = other is WidgetFile && other.path == path && other.type == type && other.data.contentEquals(data)
    override fun hashCode() = (path.hashCode() * 31 + type.hashCode()) * 31 + data.contentHashCode()
}
