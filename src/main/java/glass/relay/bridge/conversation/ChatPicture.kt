package glass.relay.bridge.conversation

import glass.relay.bridge.glasses.Stills

/**
 * What a picture in the chat offers, and what a save names itself.
 */
object ChatPicture {

    /**
     * Where the bytes a save or a share start from: the capture the phone holds, or the
     * box's copy at a path.
     */
    sealed interface Source {
        data class Phone(val capture: String) : Source

        data class Box(val path: String) : Source
    }

    /** The actions a picture's menu can offer. */
    enum class Act { Save, Share, Copy }

    /** What follows a save: a haptic, a trip to Settings, or nothing. */
    enum class After { Haptic, Settings, Nothing }

    /**
     * Where a save or share can draw from, in order: the phone's capture when there is
     * one, then the box's path once the picture is no longer provisional.
     */
    fun sources(photo: SaidPhoto): List<Source> {
        val sources = mutableListOf<Source>()
        // The phone's capture comes first, so a save or share tries it before the box's copy. A
        // provisional photo with no capture yields an empty list.
        if (photo.capture.isNotEmpty()) sources.add(Source.Phone(photo.capture))
        if (!photo.isProvisional) sources.add(Source.Box(photo.path))
        return sources
    }

    /** The collection a save writes into. */
    const val GALLERY_FOLDER = "Pictures/Relay"

    /** The stem a saved file gets when no key can be made for it. */
    const val FALLBACK_NAME = "photo"

    /**
     * What a saved file is called: the key of the capture when drawn from the phone, else
     * of the photo's id, followed by the extension for its mime type.
     */
    fun fileName(photo: SaidPhoto, drawnFrom: Source): String {
        // When Stills.key returns null, the stem falls back to FALLBACK_NAME.
        val stem = Stills.key(if (drawnFrom is Source.Phone) drawnFrom.capture else photo.id)
        return (stem ?: FALLBACK_NAME) + Stills.extension(photo.mime)
    }

    /** The photo's mime type when it is an image type, otherwise image/jpeg. */
    fun mime(photo: SaidPhoto): String = photo.mime.takeIf { it.startsWith("image/") } ?: "image/jpeg"

    /**
     * What the menu lists, in order. Save and Share only for a photo that has drawn;
     * Copy whenever there is text.
     */
    fun menu(hasPhoto: Boolean, drawn: Boolean, hasText: Boolean): List<Act> {
        // The list is empty when there is neither a drawn photo nor text.
        val actions = mutableListOf<Act>()
        if (hasPhoto && drawn) {
            actions.add(Act.Save)
            actions.add(Act.Share)
        }
        if (hasText) actions.add(Act.Copy)
        return actions
    }

    /** The outcome of a save, with the name it travels under. */
    enum class Saved(val wire: String) {
        /**
         * The wire strings are what travels, so renaming a constant leaves them unchanged, but
         * editing a string does not.
         */
        Ok("ok"),
        Refused("refused"),
        Failed("failed"),
        ;

    }

    /**
     * The when has no else branch, so a new Saved value will not compile until it is mapped here.
     */
    fun after(saved: Saved): After =
        when (saved) {
            Saved.Ok -> After.Haptic
            Saved.Refused -> After.Settings
            Saved.Failed -> After.Nothing
        }

    /** Whether a save needs the storage permission: only at API 28 and below. */
    fun needsStorageGrant(sdk: Int): Boolean = sdk <= 28
}
