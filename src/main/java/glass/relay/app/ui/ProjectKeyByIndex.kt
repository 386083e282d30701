package glass.relay.app.ui

import glass.relay.bridge.life.Project

/** Looks up a project row's key by its index. */
private fun KeyByIndex(key: (item: Project) -> Any, items: List<Project>): (index: Int) -> Any {
    // Reads items on each call, so the index must be within range.
    return { key(items[it]) }
}
