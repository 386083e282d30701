package glass.relay.app.ui

import glass.relay.bridge.life.ProjectMember

/** Looks up a member row's content type by its index. */
private fun ContentTypeByIndex(contentType: (item: ProjectMember) -> Any?, items: List<ProjectMember>): (index: Int) -> Any? {
    // An out-of-range index throws, and a null content type passes through unchanged.
    return { contentType(items[it]) }
}
