package glass.relay.bridge.viewer

/**
 * The glyph a folder row carries where a thumbnail would otherwise have to be
 * fetched.
 */
enum class ViewerGlyph { WebApp, Game, IPhoneApp, Document, Slides, Sheet, Picture, VideoOutput, AudioOutput, Message, Booking, Code, File, Folder }
