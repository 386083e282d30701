/*
 * Parental mode settings: overall and per-feature enabled flags plus game start and end minute
 * offsets.
 */
package com.pritezo.wearkit.apis.model.b2b

data class HsdParentalMode(
    val isEnabled: Boolean,
    val timeSettingEnabled: Boolean,
    val enterSettingEnabled: Boolean,
    val alarmSettingEnabled: Boolean,
    val gameDurationEnabled: Boolean,
    val gameStartMinuteOffset: Int,
    val gameEndMinuteOffset: Int,
)
