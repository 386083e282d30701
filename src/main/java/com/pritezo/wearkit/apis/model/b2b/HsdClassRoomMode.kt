/*
 * Immutable value holding classroom mode's enabled flag plus integer start, end and repeat.
 */
package com.pritezo.wearkit.apis.model.b2b

data class HsdClassRoomMode(
    val isEnabled: Boolean,
    val start: Int,
    val end: Int,
    val repeat: Int,
)
