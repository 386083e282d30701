/*
 * Holds one dated health guidance text with action items and a disclaimer.
 */
package com.pritezo.wearkit.apis.model.special

data class WKAIHealthGuidance(
    val date: Long,
    val mainText: String,
    val actionItems: List<String>,
    val disclaimer: String
)
