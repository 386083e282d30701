package glass.relay.app.ui

import glass.relay.bridge.life.Project

/** Looks up a project row's content type by its index. */
private fun ContentTypeByIndex(contentType: (item: Project) -> Any?, items: List<Project>): (index: Int) -> Any? {
    // An out-of-range index throws, and a null content type passes through unchanged.
    return { contentType(items[it]) }
}
