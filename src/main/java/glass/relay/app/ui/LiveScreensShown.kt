package glass.relay.app.ui

import glass.relay.bridge.live.LiveScreenBoard

/** A [board] with the frames held per screen, plus an optional frame at its foot. */
class LiveScreensShown(val board: LiveScreenBoard, val held: Map<String, BrowserFrame>, val foot: BrowserFrame?)
