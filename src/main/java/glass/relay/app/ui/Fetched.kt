package glass.relay.app.ui

import android.graphics.Bitmap

import glass.relay.bridge.conversation.ChatPicture

import java.io.File

/**
 * What a picture handed you: the decoded image, the file it came from, and, when known,
 * the [source] the file was fetched from.
 */
class Fetched(val bitmap: Bitmap, val file: File, val source: ChatPicture.Source? = null)
