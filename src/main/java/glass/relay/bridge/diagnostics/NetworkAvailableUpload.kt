package glass.relay.bridge.diagnostics

/**
 * Run when the network becomes available: uploads only if the uploader accepts the network's return.
 */
suspend fun networkAvailableUpload(uploader: AppEventUploader, events: AppEvents) {
    if (!uploader.networkReturned()) return
    // Uploads through [events], not [uploader], once the uploader has accepted the return.
    events.upload(AppEventUploader.Trigger.Network)
}
