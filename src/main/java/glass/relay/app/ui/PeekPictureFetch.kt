package glass.relay.app.ui

import glass.relay.app.RelayApplication

/** Fetches the peek picture at [path] through [BoxPictures]. */
internal suspend fun fetchPicture(app: RelayApplication, path: String): Fetched? = BoxPictures.fetch(app, path)
