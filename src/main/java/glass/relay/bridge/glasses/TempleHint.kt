package glass.relay.bridge.glasses

/**
 * The visual for the temple gesture: a still image or a video loop, picked from
 * a set of shipped file names.
 */
sealed class TempleHint {

   /**
    * The path is a shipped file name as picked by within, not a resolved location on disk.
    */
   data class Image(val path: String) : TempleHint()
   data class Video(val path: String) : TempleHint()

   companion object {
      const val NAME = "TempleHint"

      /** The loop outranks the still; neither means there is nothing to show. */
      fun of(mp4: String?, png: String?): TempleHint? {
         // Checked first, so when both files ship, the video is used and the image is ignored.
         if (mp4 != null) return Video(mp4)
         if (png != null) return Image(png)
         return null
      }

      /** The hint for a set of shipped files, looked up by [NAME] with `.mp4` or `.png`. */
      fun within(files: Collection<String>): TempleHint? = of(
         "$NAME.mp4".takeIf { it in files },
         "$NAME.png".takeIf { it in files }
      )
   }
}
