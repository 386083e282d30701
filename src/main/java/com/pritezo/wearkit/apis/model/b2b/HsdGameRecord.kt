/*
 * One game session's type, duration, score and level, stamped in seconds through
 * ITimestampSeconds.
 */
package com.pritezo.wearkit.apis.model.b2b

import com.pritezo.wearkit.base.model.data.ITimestampSeconds

data class HsdGameRecord(
    override val timestampSeconds: Long,
    val gameType: Int,
    val duration: Int,
    val score: Int,
    val level: Int,
) : ITimestampSeconds
