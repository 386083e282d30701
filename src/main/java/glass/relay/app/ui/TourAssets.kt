package glass.relay.app.ui

import android.content.Context
import android.provider.Settings

import glass.relay.app.R
import glass.relay.bridge.onboarding.Narration
import glass.relay.bridge.onboarding.TourClip

/** Reads the bundled tour clips from `assets/tour`. */
object TourAssets {

    /** Filter over the members of `assets/tour`; empty when the folder cannot be listed. */
    fun has(context: Context): (name: String, ext: String) -> Boolean {
        // Listed once per has() call; path and clips each call has() again, so each lists the
        // folder anew.
        val bundle: Set<String> = try {
            // A null listing counts as empty, so every lookup answers false.
            context.assets.list("tour")?.toSet() ?: emptySet()
        } catch (e: Exception) {
            emptySet()
        }
        // Exact member match: ("intro", "mp4") is true only when "intro.mp4" is listed.
        return { name, ext -> "$name.$ext" in bundle }
    }

    /** The shipped narration language, from resources. */
    fun language(context: Context): Narration.Language =
        Narration.Language.of(listOf(context.getString(R.string.narration_language)))

    /** Asset path of a clip: the recording for this language, else the clip's own file. */
    fun path(context: Context, clip: TourClip, appearance: TourClip.Appearance, ext: String): String =
        "tour/${clip.recording(appearance, language(context), has(context)) ?: clip.file(appearance)}.$ext"

    /** The bundled tour clips. */
    fun clips(context: Context, appearance: TourClip.Appearance): List<TourClip> =
        TourClip.bundled(appearance, language(context), has(context))

    /** Whether the system animator duration scale asks for reduced motion; 1 when unreadable. */
    fun reducesMotion(context: Context): Boolean {
        // Stays 1, normal speed, when the setting cannot be read.
        var scale = 1f
        try {
            scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (e: Exception) {
        }
        return TourClip.reducesMotion(scale)
    }
}
