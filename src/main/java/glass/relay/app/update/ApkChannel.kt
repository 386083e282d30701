package glass.relay.app.update

import glass.relay.app.RelayApplication

/** Creates the APK update channel. */
fun updateChannel(app: RelayApplication, host: SelfUpdates): UpdateChannel =
    ApkChannel(app, host)

/** Lowercase hex. */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** Where `downloads.json` is published. */
private const val MANIFEST_URL = "https://updates.example/downloads.json"
