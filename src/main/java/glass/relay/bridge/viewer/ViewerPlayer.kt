/*
 * Names the player a viewer drives: Web, Pad, Mail and Booking carry data, and the other players
 * are singletons. Two derived flags classify each player by whether it freezes and whether
 * circling is supported on its surface.
 */
package glass.relay.bridge.viewer

import glass.relay.bridge.work.WorkBooking
import glass.relay.bridge.work.WorkMessage

/**
 * Which player a viewer drives.
 */
sealed class ViewerPlayer {
    /**
     * Both flags treat every Web the same, whatever `changes` holds.
     */
    data class Web(val changes: Boolean) : ViewerPlayer()
    data class Pad(val pad: String) : ViewerPlayer()
    data object Game : ViewerPlayer()
    data object Pdf : ViewerPlayer()
    data object Slides : ViewerPlayer()
    data object Sheet : ViewerPlayer()
    data object Picture : ViewerPlayer()
    data object Video : ViewerPlayer()
    data object Audio : ViewerPlayer()
    data object Code : ViewerPlayer()
    data class Mail(val message: WorkMessage) : ViewerPlayer()
    data class Booking(val booking: WorkBooking) : ViewerPlayer()
    data object Changes : ViewerPlayer()
    data object Folder : ViewerPlayer()
    data object QuickLook : ViewerPlayer()
    data object Gone : ViewerPlayer()

    /** True for web, game, video and pad players. */
    val freezes: Boolean
        get() = this is Web || this == Game || this == Video || this is Pad

    /** Whether circling something on this player's surface is supported. */
    val circles: Boolean
        get() = when (this) {
            is Mail, is Booking, Changes, Folder, Gone -> false
            // With no else branch, the sealed hierarchy makes this exhaustive, so any new player
            // must be listed in one of the three branches.
            Audio, Sheet -> false
            is Web, Game, Pdf, Slides, Picture, Video, is Pad, QuickLook, Code -> true
        }
}
