/*
 * Pins each wake model file by name, exact byte size and lowercase SHA-256 hex digest, and groups
 * the files by engine. A trained phrase needs the shared mel and embedding models plus that
 * phrase's head, while the open-vocabulary engine needs only its own four-file bundle. The
 * installed checks (isInstalled, missing, hasVoiceprintModel) compare only whether a local file
 * exists and has the pinned length. Content is checked only through verifies, which takes bytes
 * already in memory and requires both the size and the digest to match. The voiceprint model sits
 * outside both engine lists and has its own presence check.
 */
package glass.relay.bridge.wake

import java.io.File
import java.security.MessageDigest

/** The wake models, pinned by size and checksum. */
object WakeModels {

    const val SPEAKER_MODEL_ID = "3dspeaker-eres2net-en-voxceleb-16k"

    /**
     * MEL and EMBEDDING are listed first for every trained phrase, so phrases that share a
     * directory also share these two downloads.
     */
    val MEL =
        WakeModelFile(
            name = "melspectrogram.onnx",
            bytes = 1_087_958,
            sha256 = "ba2b0e0f8b7b875369a2c89cb13360ff53bac436f2895cced9f479fa65eb176f",
            url =
                "https://github.com/dscripka/openWakeWord/releases/download/v0.5.1/" +
                    "melspectrogram.onnx"
        )

    val EMBEDDING =
        WakeModelFile(
            name = "embedding_model.onnx",
            bytes = 1_326_578,
            sha256 = "70d164290c1d095d1d4ee149bc5e00543250a7316b59f31d056cff7bd3075c1f",
            url =
                "https://github.com/dscripka/openWakeWord/releases/download/v0.5.1/" +
                    "embedding_model.onnx"
        )

    /** The trained wake-word heads, by phrase id. */
    val HEADS: Map<String, WakeModelFile> =
        mapOf(
            WakeTrainedPhrases.HEY_JARVIS.id to
                WakeModelFile(
                    name = "hey_jarvis_v0.1.onnx",
                    bytes = 1_271_370,
                    sha256 =
                        "94a13cfe60075b132f6a472e7e462e8123ee70861bc3fb58434a73712ee0d2cb",
                    url =
                        "https://github.com/dscripka/openWakeWord/releases/download/v0.5.1/" +
                            "hey_jarvis_v0.1.onnx"
                ),
            WakeTrainedPhrases.HEY_RELAY.id to
                WakeModelFile(
                    name = "hey_relay_v3.onnx",
                    bytes = 856_150,
                    sha256 =
                        "efdbd7017b23fb6a896af5b8fd14807160ed0961e75b8fb152579249eecc8eca",
                    url = "https://downloads.example/models/hey_relay_v3.onnx"
                ),
            WakeTrainedPhrases.HEY_ANDY.id to
                WakeModelFile(
                    name = "hey_andy_v1.onnx",
                    bytes = 856_150,
                    sha256 =
                        "3eeda2cc6d9adeb12b0a32a3ad885a758db2628d7058a07266790afc6a96721a",
                    url = "https://downloads.example/models/hey_andy_v1.onnx"
                )
        )

    /** Open Vocabulary's own: the Zipformer KWS bundle. */
    val OPEN_VOCABULARY: List<WakeModelFile> =
        listOf(
            WakeModelFile(
                name = "tokens.txt",
                bytes = 5_006,
                sha256 =
                    "fd2ded4050a55d2b1578870ba8697d02371980217806b7558bd0a5cc60f3ba53",
                url =
                    "https://www.modelscope.cn/models/pkufool/" +
                        "sherpa-onnx-kws-zipformer-gigaspeech-3.3M-2024-01-01/resolve/master/" +
                        "tokens.txt"
            ),
            WakeModelFile(
                name = "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                bytes = 4_807_159,
                sha256 =
                    "1e721676515bcd42a186979733981213c66c80db680e1cc582dfedf3be76e678",
                url =
                    "https://www.modelscope.cn/models/pkufool/" +
                        "sherpa-onnx-kws-zipformer-gigaspeech-3.3M-2024-01-01/resolve/master/" +
                        "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
            ),
            WakeModelFile(
                name = "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                bytes = 277_985,
                sha256 =
                    "e40ff43297abe815e8898494c17e71bba2152d9d40fa3eb803f75d0f7533329a",
                url =
                    "https://www.modelscope.cn/models/pkufool/" +
                        "sherpa-onnx-kws-zipformer-gigaspeech-3.3M-2024-01-01/resolve/master/" +
                        "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
            ),
            WakeModelFile(
                name = "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx",
                bytes = 163_380,
                sha256 =
                    "eae9da0c7e1e6c6a3f4cc42d167899c388f6c6701b94cb96320e4f55df79624c",
                url =
                    "https://www.modelscope.cn/models/pkufool/" +
                        "sherpa-onnx-kws-zipformer-gigaspeech-3.3M-2024-01-01/resolve/master/" +
                        "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx"
            )
        )

    /** The speaker-embedding model used for voiceprints. */
    val VOICEPRINT =
        WakeModelFile(
            name = "3dspeaker_speech_eres2net_sv_en_voxceleb_16k.onnx",
            bytes = 26_485_263,
            sha256 =
                "c59158379255ad66e161679cca6af8d52d51e389e3224ab7d7a7baae295c2db5",
            url =
                "https://huggingface.co/csukuangfj/speaker-embedding-models/resolve/main/" +
                    "3dspeaker_speech_eres2net_sv_en_voxceleb_16k.onnx"
        )

    /**
     * A trained engine delegates to its phrase's list. The open-vocabulary engine gets its bundle
     * alone, without the mel and embedding models.
     */
    fun files(engine: WakeEngineKind): List<WakeModelFile> =
        when (engine) {
            is WakeEngineKind.Trained -> files(engine.phrase)
            WakeEngineKind.OpenVocabulary -> OPEN_VOCABULARY
        }

    /**
     * listOfNotNull drops a null head, so a phrase whose id has no entry in HEADS yields only the
     * two shared models. Order is mel, embedding, head.
     */
    fun files(phrase: WakeTrainedPhrase): List<WakeModelFile> =
        listOfNotNull(MEL, EMBEDDING, HEADS[phrase.id])

    /**
     * For HEY_JARVIS this is 1,087,958 + 1,326,578 + 1,271,370 = 3,685,906 bytes.
     */
    fun totalBytes(phrase: WakeTrainedPhrase): Long = files(phrase).sumOf { it.bytes }

    /**
     * A missing directory or file fails isFile, so the result is false. An empty list would make
     * all return true, but files(phrase) always holds at least the two shared models.
     */
    fun isInstalled(directory: File, phrase: WakeTrainedPhrase): Boolean =
        files(phrase).all { file ->
            val local = File(directory, file.name)
            // Only length is compared here. A truncated download fails, but a file of the right
            // length with different content still counts as installed.
            local.isFile && local.length() == file.bytes
        }

    /** The files not yet in place with their pinned size. */
    fun missing(
        directory: File,
        phrase: WakeTrainedPhrase
    ): List<WakeModelFile> =
        files(phrase).filter { file ->
            val local = File(directory, file.name)
            // This is the exact negation of the isInstalled test. So missing returns an empty list
            // exactly when isInstalled returns true for the same directory and phrase.
            !(local.isFile && local.length() == file.bytes)
        }

    /**
     * The voiceprint model is checked on its own because no engine or phrase list includes it.
     */
    fun hasVoiceprintModel(directory: File): Boolean {
        val local = File(directory, VOICEPRINT.name)
        // As with the phrase files, a matching length is enough here, and the checksum is not
        // read.
        return local.isFile && local.length() == VOICEPRINT.bytes
    }

    /** Whether downloaded bytes match the file's pinned size and checksum. */
    fun verifies(file: WakeModelFile, bytes: ByteArray): Boolean =
        bytes.size.toLong() == file.bytes && sha256(bytes) == file.sha256

    /**
     * Formatter treats a negative Byte as unsigned for %x, so each byte becomes exactly two
     * lowercase hex digits. The 32-byte digest therefore gives 64 characters, matching the pinned
     * sha256 strings compared in verifies.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it)
        }

    /** The missing files' total, plus room for twice the largest of them. */
    fun bytesNeeded(missing: List<WakeModelFile>): Long =
        missing.sumOf { it.bytes } + 2L * (missing.maxOfOrNull { it.bytes } ?: 0L)
}
