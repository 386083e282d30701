package glass.relay.bridge.glasses

/** The camera moves a glasses pair offers, as this bridge drives them. */
interface GlassesCamera {

    /** Whether a connection is already open, so an action need not wait for the link. */
    fun connected(): Boolean

    /** Open the connection, waiting up to [timeoutMs]; by default it only succeeds when already connected. */
    @Throws(InterruptedException::class)
    fun connect(timeoutMs: Long): Result<Unit> =
        if (connected()) Result.success(Unit) else Result.failure(AIGlassesStill.notConnected)

    /** Whether this pair starts video from the app. */
    val startsVideo: Boolean get() = false

    /** Begin video from the app. */
    fun startVideo(): Result<Unit> =
        Result.failure(GlassesCameraWords.cannotFilmRefusal(null, "this pair offers no video from the app"))

    /** End the video. */
    fun stopVideo(): Result<Unit> = Result.success(Unit)

    /** Take a photo. */
    fun takePhoto(): Result<GlassesPhoto>

    /** Trip the shutter, if this pair can; by default it has no camera to trip. */
    fun tripShutter(): Result<Unit> = Result.failure(AIGlassesStill.noCamera)

    /** Watch the camera state the glasses report; by default nothing is reported. */
    fun watchCamera(sink: (GlassesBLEPhoto.Camera) -> Unit) {}
}
