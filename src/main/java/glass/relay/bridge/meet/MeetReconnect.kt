package glass.relay.bridge.meet

/**
 * Gözlük ya da ses yolunun koptuğunu izleyen küçük makine.
 *
 * Kopukluk bekleme süresini aşınca bir kez kendiliğinden yeniden bağlanmayı dener,
 * denemenin oturması için bekler; sonra yeniden bağlanmayı kullanıcıya önerir.
 */
class MeetReconnect {

    /** Kopan yol. */
    enum class Cause(val wire: String) {
        GLASSES("glasses"),
        VOICE("voice"),
    }

    /** Arayüzde gösterilecek durum. */
    sealed class State {
        /**
         * Null only for None; Reconnecting and Offer always carry a cause.
         */
        abstract val cause: Cause?

        /** Kopukluk yok ya da bekleme süresi henüz dolmadı. */
        data object None : State() {
            override val cause: Cause? = null
        }

        /** Yeniden bağlanma denendi, oturma süresi sürüyor. */
        data class Reconnecting(override val cause: Cause) : State()

        /** Otomatik deneme harcandı; yeniden bağlanma kullanıcıya öneriliyor. */
        data class Offer(override val cause: Cause) : State()
    }

    data class Step(
        val state: State,
        /**
         * Otomatik deneme bu adımda yapılacaksa yeniden bağlanacak yollar; yoksa null.
         */
        val auto: Reach? = null,
    )

    /**
     * Bir karar için gereken anlık gözlem.
     */
    data class Watch(
        val conversationOpen: Boolean,
        val chapter: MeetChapter?,
        val mode: MeetMode = MeetMode.VOICE,
        val textReason: MeetTextReason? = null,
        val turnOpen: Boolean = false,
        val opening: Boolean = false,
        val askedAtMs: Long? = null,
        val openedSinceAsk: Boolean = false,
        val faulted: Boolean = false,
        val nobodyHears: Boolean = false,
        val availability: VoiceAvailability? = null,
        val microphone: MeetPermission? = MeetPermission.GRANTED,
        val closedOnPurpose: Boolean = false,
        val glassesPaired: Boolean = false,
        val glassesConnected: Boolean = false,
        val phoneMicrophone: Boolean = false,
        val inFront: Boolean = true,
        val audioTaken: Boolean = false,
        val nowMs: Long,
    )

    data class Reach(val glasses: Boolean, val voice: Boolean) {
        val cause: Cause?
            get() = when {
                // When both paths are out, glasses win as the cause, but Step.auto still carries
                // both flags so both can be reconnected.
                glasses -> Cause.GLASSES
                voice -> Cause.VOICE
                else -> null
            }
    }

    private var cause: Cause? = null
    private var sinceMs: Long? = null
    private var triedAtMs: Long? = null
    private var autoUsed = false
    var glassesGaveUp = false
        private set

    /**
     * Yeni bölüm açıldığında bütün durumu sıfırlar.
     */
    fun chapterOpened() {
        cause = null
        sinceMs = null
        triedAtMs = null
        autoUsed = false
        glassesGaveUp = false
    }

    /**
     * Gözlemden bir sonraki adımı çıkarır: bekleme, otomatik deneme ya da öneri.
     */
    fun next(watch: Watch): Step {
        val reach = reach(watch)
        val cause = reach.cause
        // Nothing is out, so the timers clear; autoUsed is kept until chapterOpened().
        if (cause == null) {
            this.cause = null
            sinceMs = null
            triedAtMs = null
            glassesGaveUp = false
            return Step(State.None)
        }

        // A change of cause restarts the grace timer and clears the last try, but autoUsed stays
        // set, so a chapter gets only one automatic try even when the cause switches.
        if (cause != this.cause) {
            this.cause = cause
            sinceMs = watch.nowMs
            triedAtMs = null
            glassesGaveUp = false
        }

        // Açık tur dışındaki bir ses hatası bekleme süresini atlar.
        val grace = if (cause == Cause.GLASSES) GLASSES_GRACE_MS else VOICE_GRACE_MS
        // A voice fault outside an open turn skips the grace wait, so the automatic try can fire
        // on the very first call.
        val floored = cause == Cause.VOICE && watch.faulted && !watch.turnOpen
        // If sinceMs is null, elapsed is 0. Example: glasses out at 1000 ms stays None until 6000
        // ms.
        val elapsed = watch.nowMs - (sinceMs ?: watch.nowMs)
        if (!floored && elapsed < grace) return Step(State.None)

        // Son deneme hâlâ oturma süresi içindeyse bekle.
        val tried = triedAtMs
        if (tried != null) {
            // Example: tried at 6000 ms, the state stays Reconnecting until 18000 ms and becomes
            // Offer after that.
            if (watch.nowMs - tried < SETTLE_MS) return Step(State.Reconnecting(cause))
        }

        // Otomatik yeniden bağlanma yalnızca bir kez yapılır.
        if (!autoUsed) {
            autoUsed = true
            triedAtMs = watch.nowMs
            return Step(State.Reconnecting(cause), auto = reach)
        }

        // Gözlük denemesi sonuçsuz kaldı.
        if (triedAtMs != null && cause == Cause.GLASSES) glassesGaveUp = true
        return Step(State.Offer(cause))
    }

    /** Kullanıcı yeniden bağlanmaya dokunduğunda; otomatik deneme artık kullanılmış sayılır. */
    fun tapped(nowMs: Long) {
        // A tap restarts the 12 s settle window and rules out any later automatic try in this
        // chapter.
        triedAtMs = nowMs
        autoUsed = true
    }

    companion object {
        /** Gözlük kopukluğu sayılmadan önce beklenen süre. */
        const val GLASSES_GRACE_MS = 5_000L

        /** Ses kopukluğu sayılmadan önce beklenen süre. */
        const val VOICE_GRACE_MS = 2_000L

        /**
         * Bir yeniden bağlanma denemesinin oturması için beklenen süre.
         */
        const val SETTLE_MS = 12_000L

        const val RECONNECTING_KEY = "meet_reconnecting"

        const val RECONNECT_KEY = "meet_reconnect"

        fun lineKey(cause: Cause): String =
            when (cause) {
                Cause.GLASSES -> "meet_reconnect_glasses"
                Cause.VOICE -> "meet_reconnect_voice"
            }

        fun cause(watch: Watch): Cause? = reach(watch).cause

        /** Hangi yolların kopuk sayıldığını hesaplar. */
        fun reach(watch: Watch): Reach {
            val chapter = watch.chapter
            // Any of these gates reports nothing out, which makes next() clear its timers.
            if (!watch.conversationOpen || !watch.inFront || watch.audioTaken || chapter == null) return Reach(false, false)

            // Gözlük yalnızca gözlük ya da video bölümünde, eşleşmiş ama bağlı değilse
            // ve telefon mikrofonu seçilmemişse kopuk sayılır.
            val glasses = (chapter == MeetChapter.GLASSES || chapter == MeetChapter.VIDEO) &&
                watch.glassesPaired && !watch.phoneMicrophone && !watch.glassesConnected
            return Reach(glasses, voice = voiceOut(watch, chapter))
        }

        /**
         * Ses yolunun kopuk sayılıp sayılmadığı.
         */
        private fun voiceOut(watch: Watch, chapter: MeetChapter): Boolean {
            if (chapter == MeetChapter.PLAY) return false
            if (watch.microphone == MeetPermission.DENIED) return false

            // Ses hizmeti kullanılamıyorsa yeniden bağlanmanın anlamı yok.
            when (watch.availability) {
                VoiceAvailability.DOWN, VoiceAvailability.NO_CREDIT, VoiceAvailability.REFUSED -> return false
                else -> Unit
            }

            return when (watch.mode) {
                MeetMode.VOICE -> {
                    // Açık turda yalnızca kimse duymuyorsa kopuk.
                    if (watch.turnOpen) return watch.nobodyHears
                    // Açılış sürüyor.
                    if (watch.opening) return false
                    if (watch.faulted) return true
                    if (watch.closedOnPurpose) return false
                    // Hiç istenmedi ve hiç açılmadı.
                    if (watch.askedAtMs == null && !watch.openedSinceAsk) return true
                    false
                }
                MeetMode.TEXT -> watch.textReason == MeetTextReason.DID_NOT_OPEN
            }
        }
    }
}
