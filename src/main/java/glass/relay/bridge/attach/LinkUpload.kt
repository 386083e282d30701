package glass.relay.bridge.attach

import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64

/**
 * The chunked link upload: `declare` → `chunk` → `complete` over the ops named by [UploadFrames].
 *
 * **Dedup / resume.** The declare reply may carry a merged id plus an ACKed `receivedChunks` status.
 * We read that status, skip every chunk the relay already holds, put only the missing sequences, then
 * call `complete`. A declare reply that reports a complete assembly skips the chunk puts entirely.
 *
 * **Bounded memory.** The whole source is never read at once: each chunk body is read fresh at its
 * offset, so at most one chunk (≤128 KiB) is in memory for a put.
 *
 * Refusals are thrown as [UploadException] by [request]; callers map them via [UploadException.refusal].
 *
 * @param request request/reply call; resolves the reply JSON for an op, body and timeout in ms.
 */
class LinkUpload(
    private val frames: UploadFrames,
    private val request: suspend (op: String, body: JSONObject, timeoutMs: Long) -> JSONObject?,
) {
    suspend fun send(
        id: String,
        body: ChunkSource,
        declaring: JSONObject,
        onProgress: (seen: Long, total: Long) -> Unit = { _, _ -> },
    ): String {
        val total = body.size
        val declared = request(frames.declare, declaring, DECLARE_COMPLETE_TIMEOUT_MS)
        val status = UploadStatus.decode(declared)
        // The declare reply may lack a usable id; the caller's id is the last fallback.
        val declaredOpt = sealedId(declared, frames.idKey)

        // Dedup / resume: skip every chunk the relay already ACKed, or skip all of them when complete.
        val held = (status?.receivedChunks ?: emptySet()).toMutableSet()
        // A missing or non-positive expectedChunks falls back to the size-derived count. For
        // example, 300,000 bytes gives 3 chunks: two of 131,072 bytes and a last one of 37,856.
        val expectedChunks = status?.expectedChunks?.takeIf { it > 0 } ?: chunkCount(total)

        if (status == null || !status.complete) {
            // Progress starts at the bytes the relay already holds, so a resumed upload does not
            // report from zero.
            var seen = bytesHeld(held, total)
            onProgress(seen, total)
            // At least one iteration always runs. An empty source still puts nothing, because
            // offset 0 is not below end 0.
            for (sequence in 0 until expectedChunks.coerceAtLeast(1)) {
                if (sequence in held) continue
                // This multiplication is done in Long because an Int product would overflow from
                // sequence 16,384 on (16,384 × 131,072 = 2^31).
                val offset = sequence.toLong() * CHUNK_BYTES
                val end = minOf(offset + CHUNK_BYTES, total)
                // This skips any sequence the relay expects beyond the end of the source.
                if (offset >= end) continue
                val piece = body.read(offset, (end - offset).toInt())
                val chunk = JSONObject()
                    .put(frames.idKey, id)
                    .put("sequence", sequence)
                    .put("contentHash", sha256Hex(piece))
                    .put("body", Base64.getEncoder().encodeToString(piece))
                val chunkStatus = UploadStatus.decode(request(frames.chunk, chunk, CHUNK_TIMEOUT_MS))
                // Merging the relay's ACK set lets later sequences it reports as held be skipped
                // in this same loop; each newly held sequence adds its bytes to progress.
                held.add(sequence)
                if (chunkStatus != null) for (acked in chunkStatus.receivedChunks) {
                    if (held.add(acked)) seen += bytesHeld(setOf(acked), total)
                }
                // The clamp keeps reported progress from ever exceeding total.
                seen = minOf(seen + piece.size, total)
                onProgress(seen, total)
            }
        } else {
            // When declare reports the assembly complete, no chunk is put and progress jumps
            // straight to done.
            onProgress(total, total)
        }
        // Ask the relay to assemble; the reply may carry the merged id.
        val assembledOpt = sealedId(
            request(frames.complete, JSONObject().put(frames.idKey, id), DECLARE_COMPLETE_TIMEOUT_MS),
            frames.idKey,
        )
        // The complete reply's id wins, then the declare reply's id, then the caller's id.
        return assembledOpt ?: declaredOpt ?: id
    }

    companion object {
        private const val DECLARE_COMPLETE_TIMEOUT_MS = 30_000L
        private const val CHUNK_TIMEOUT_MS = 60_000L

        /** The wire chunk size (128 KiB). */
        const val CHUNK_BYTES = 131072

        /**
         * The merged id a declare/complete reply carries (`status.<idKey>` or `status.id`); null when the
         * reply has neither.
         */
        fun sealedId(answer: JSONObject?, idKey: String): String? {
            val status = answer?.optJSONObject("status") ?: return null
            for (key in listOf(idKey, "id")) {
                val value = status.opt(key) as? String
                // A blank value falls through to the next key, and a found id is trimmed.
                if (!value.isNullOrBlank()) return value.trim()
            }
            return null
        }

        /** Number of [CHUNK_BYTES]-byte chunks for [bytes]; 0 for an empty source. */
        fun chunkCount(bytes: Long): Int =
            if (bytes <= 0) 0 else ((bytes + CHUNK_BYTES - 1) / CHUNK_BYTES).toInt()

        /** Bytes already on the relay given the chunk sequences it ACKed (bounds the last chunk). */
        fun bytesHeld(held: Set<Int>, size: Long): Long = held.sumOf {
            // For example, size 300,000 with held {2} gives offset 262,144 and counts 37,856
            // bytes. A sequence at or past size counts 0.
            val offset = it.toLong() * CHUNK_BYTES
            if (offset >= size) 0L else minOf(CHUNK_BYTES.toLong(), size - offset)
        }

        /** Lowercase hex SHA-256 of [data]. */
        fun sha256Hex(data: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /** Lowercase hex SHA-256 folded over 1 MiB reads, so the source is never read whole. */
        fun sha256Hex(source: ChunkSource): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val window = 1 shl 20
            var offset = 0L
            while (offset < source.size) {
                // The final read is shortened to the bytes left.
                val length = minOf(window.toLong(), source.size - offset).toInt()
                digest.update(source.read(offset, length))
                offset += length
            }
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }
    }
}
