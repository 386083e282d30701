package glass.relay.bridge.fitness

/** A way the coach can take the meal details in. */
enum class FitnessLogOption {
    Glasses, Camera, Library, Words;

    companion object {
        /**
         * The options that [can] allows; [Camera] also needs [hasCamera].
         */
        fun offered(can: FitnessCan, hasCamera: Boolean): List<FitnessLogOption> =
            entries.filter {
                // The filter keeps declaration order, so any offered options are listed as
                // Glasses, Camera, Library, Words.
                when (it) {
                    Glasses -> can.look
                    Camera -> can.photo && hasCamera
                    // Picking from the library needs no camera, so photo permission alone gates
                    // it.
                    Library -> can.photo
                    Words -> can.words
                }
            }
    }
}
