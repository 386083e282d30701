/*
 * Declares AI health guidance for the device. initAi reports setup success to one lambda and sends
 * chat output to a WKChatGptCallback, and guidance comes back through lambdas, not Rx types.
 */
package com.pritezo.wearkit.apis.ability.special

import com.pritezo.wearkit.apis.model.data.WKActivityDaily
import com.pritezo.wearkit.apis.model.data.WKHRVDaily
import com.pritezo.wearkit.apis.model.data.WKSleepDaily
import com.pritezo.wearkit.apis.model.special.WKAIHealthGuidance

interface WKAIAbility {

    fun initAi(initResult: (Boolean) -> Unit, result: WKChatGptCallback)

    /**
     * This overload takes sleep, HRV and activity daily records directly. The other overload takes
     * no records.
     */
    fun generateAIHealthGuidance(
        sleepDaily: WKSleepDaily,
        hrvDaily: WKHRVDaily,
        activityDaily: WKActivityDaily,
        callback: (WKAIHealthGuidance) -> Unit
    )

    fun generateAIHealthGuidance(
        callback: (WKAIHealthGuidance) -> Unit
    )

}
