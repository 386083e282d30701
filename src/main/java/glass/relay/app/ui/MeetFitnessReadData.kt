/*
 * Calls the given reader from suspend code and returns its bytes unchanged.
 */
package glass.relay.app.ui

private suspend fun meetFitnessReadData(read: () -> ByteArray): ByteArray = read()
