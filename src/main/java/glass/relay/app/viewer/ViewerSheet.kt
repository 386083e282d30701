package glass.relay.app.viewer

/** Which control sheet the viewer has open. */
enum class ViewerSheet { Versions, Tray }
