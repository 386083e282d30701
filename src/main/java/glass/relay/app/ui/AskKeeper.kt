package glass.relay.app.ui

/** Runs the keeper's ask action, if there is a keeper with one. */
suspend fun askKeeper(keeper: Keeper?) {
  // A null keeper or a null ask does nothing.
  val ask = keeper?.ask ?: return
  ask.invoke()
}
