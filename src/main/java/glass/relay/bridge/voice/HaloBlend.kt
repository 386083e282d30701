/*
 * Eases a 0..1 value toward a target over 350 ms with smoothstep. If the target changes mid-move,
 * it restarts from the current eased value.
 */
package glass.relay.bridge.voice

class HaloBlend {
    var target: Double = 0.0
        private set
    private var from: Double = 0.0
    private var startMs: Long? = null

    fun set(target: Double, nowMs: Long) {
        val goal = target.coerceIn(0.0, 1.0)
        if (goal == this.target) return
        // Starting from the live value avoids a jump when a move is interrupted; halfway from 0 to
        // 1 that value is 0.5.
        from = value(nowMs)
        this.target = goal
        this.startMs = nowMs
    }

    fun value(nowMs: Long): Double {
        val start = startMs ?: return target
        val progress = (nowMs - start).toDouble() / DURATION_MS
        if (progress <= 0) return from
        if (progress >= 1) return target
        // Smoothstep easing between the old and new target.
        val eased = progress * progress * (3 - 2 * progress)
        return from + (target - from) * eased
    }

    fun isMoving(nowMs: Long): Boolean =
        startMs?.let { nowMs - it < DURATION_MS } ?: false

    companion object {
        const val DURATION_MS = 350
    }
}
