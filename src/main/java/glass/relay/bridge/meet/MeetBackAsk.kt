/*
 * Hands out increasing tokens so that only the most recently scheduled ask, still on the same
 * chapter, counts as due.
 */
package glass.relay.bridge.meet

class MeetBackAsk {

    private var latest = 0

    fun scheduled(): Int {
        latest += 1
        return latest
    }

    fun due(token: Int, chapter: MeetChapter, current: MeetChapter?): Boolean =
        token == latest && chapter == current

    companion object {
        const val DELAY_MS = 1_200L
    }
}
