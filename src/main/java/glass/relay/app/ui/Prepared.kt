package glass.relay.app.ui

/** Raw image bytes together with their width and height. */
class Prepared(val bytes: ByteArray, val width: Int, val height: Int)
