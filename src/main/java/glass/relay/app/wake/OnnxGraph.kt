/*
 * Wraps one ONNX model file as a session that takes a single float tensor and returns its first
 * output as a flat float array. The session is built once, with one intra-op thread, and is fed
 * through its first declared input name. A runtime error is logged and turned into null, so
 * callers read null as "the graph refused". Closing releases only the session, not the shared
 * environment.
 */
package glass.relay.app.wake

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession

import glass.relay.app.telemetry.Diag

import java.io.File
import java.nio.FloatBuffer

internal class OnnxGraph(
    private val env: OrtEnvironment,
    path: File,
) : AutoCloseable {
    private val session: OrtSession

    private val input: String

    init {
        session = env.createSession(
            path.absolutePath,
            OrtSession.SessionOptions().apply { setIntraOpNumThreads(1) },
        )
        input = session.inputNames.first()
    }

    fun run(values: FloatArray, shape: LongArray): FloatArray? =
        try {
            OnnxTensor.createTensor(env, FloatBuffer.wrap(values), shape).use { tensor ->
                session.run(mapOf(input to tensor)).use { out ->
                    val buffer = (out[0] as OnnxTensor).floatBuffer
                    // remaining() counts from the buffer's current position, and get fills the
                    // whole array, so the result holds every output value.
                    FloatArray(buffer.remaining()).also(buffer::get)
                }
            }
        } catch (e: OrtException) {
            Diag.w(TAG, "a graph refused: ${e.message}")
            null
        }

    override fun close() = session.close()
}

private const val TAG = "RelayWake"
