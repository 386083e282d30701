/*
 * Builds a three-byte request payload of bitrate, quality factor and I-frame interval from a
 * 0..100 quality value by choosing a fixed tier.
 */
package com.galvozo.devicemanager.cmd.request

import com.galvozo.devicemanager.cmd.Request

/**
 * quality=0..100，按档位生成码率/qf。
 */
class GlassCameraStartStreamingRequest(private val quality: Int) :
    Request((-24).toByte()) {

    private data class Tier(val bitrate: Int, val qualityFactor: Int, val iFrameInterval: Int)

    private val tiers = listOf(
        0 to Tier(1, 30, 60),
        25 to Tier(2, 20, 30),
        50 to Tier(4, 10, 15),
        75 to Tier(6, 5, 10),
        100 to Tier(8, 0, 5)
    )

    override fun getPayload(): ByteArray {
        if (quality !in 0..100) {
            // Quality outside 0..100 sends three zero bytes instead of being clamped to a tier.
            return byteArrayOf(0, 0, 0)
        }
        val (bitrate, qualityFactor, iFrame) = resolve(quality)
        return byteArrayOf(bitrate.toByte(), qualityFactor.toByte(), iFrame.toByte())
    }

    private fun resolve(quality: Int): Triple<Int, Int, Int> {
        val q = quality.coerceIn(0, 100)
        // Picks the highest threshold not above q; for example, 60 selects the 50 tier, giving
        // bytes 4, 10, 15.
        val tier = tiers.last { it.first <= q }.second
        return Triple(tier.bitrate, tier.qualityFactor, tier.iFrameInterval)
    }
}
