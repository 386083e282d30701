/*
 * Names what the glasses are busy with, gives each activity a wire string, and turns a numeric
 * state code into one of these values.
 */
package glass.relay.bridge.glasses

/** What the glasses are doing. */
enum class GlassesWork(val wire: String) {
    Calling("calling"),
    Music("music"),
    AiChat("ai_chat"),
    Photo("photo"),
    Video("video"),
    Recording("recording"),
    Transferring("transferring"),
    Streaming("streaming"),
    Updating("updating"),
    Other("other");

    companion object {
        // States with nothing to show map to null.
        fun of(state: Int?): GlassesWork? = when (state) {
            null, -1, 0, 1, 2, 3, 4 -> null
            5 -> Calling
            6 -> Music
            7 -> AiChat
            // Both 9 and 10 become Photo, while 8 is not listed and so falls through to Other, as
            // 16 or any higher code does.
            9, 10 -> Photo
            11 -> Video
            12 -> Recording
            13 -> Transferring
            14 -> Streaming
            15 -> Updating
            else -> Other
        }
    }
}
