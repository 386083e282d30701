package glass.relay.bridge.diagnostics

/**
 * Runs the background upload before [deadline] and reports completion as `true`.
 */
suspend fun didEnterBackgroundFinished(uploader: AppEventUploader, deadline: Long): Boolean {
    uploader.upload(AppEventUploader.Trigger.Background, deadline)
    // Reached only after upload returns; a throw from upload propagates instead.
    return true
}
