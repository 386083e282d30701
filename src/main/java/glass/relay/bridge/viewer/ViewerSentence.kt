package glass.relay.bridge.viewer

/** Sentences a viewer shows when it can't show its resource. */
enum class ViewerSentence {
    NoLongerHere, NotAnswering, DidNotOpen, VersionNotKept, FolderDidNotOpen,
}
