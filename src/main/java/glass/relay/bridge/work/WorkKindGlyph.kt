package glass.relay.bridge.work

/** The kind glyphs. */
enum class WorkKindGlyph { WebApp, App, Document, Slides, Csv, Picture, Play, Sound, Email, Calendar, File }
