package glass.relay.app.ui

import glass.relay.bridge.life.ProjectMember

/** Looks up a member row's key by its index. */
private fun KeyByIndex(key: (item: ProjectMember) -> Any, items: List<ProjectMember>): (index: Int) -> Any {
    // Reads items on each call, so the index must be within range.
    return { key(items[it]) }
}
