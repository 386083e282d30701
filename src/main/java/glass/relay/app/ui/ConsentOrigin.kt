package glass.relay.app.ui

/**
 * Where the recording-consent flow was started from.
 */
enum class ConsentOrigin { RecordDay, Talk }
