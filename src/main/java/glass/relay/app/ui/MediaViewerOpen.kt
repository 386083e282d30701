package glass.relay.app.ui

import glass.relay.bridge.day.PhotoRoll

/** What the viewer shows: a fixed run of photos and where it starts. */
data class MediaViewerOpen(val items: List<PhotoRoll.Item>, val start: Int)
