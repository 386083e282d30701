package glass.relay.app.ui

/** The ways to attach a file: photos, camera or files. */
enum class AttachDoor { Photos, Camera, Files }
