/*
 * Pushes app and phone-call notifications to the device and keeps a telephony on/off setting that
 * can be read, set and observed. It also receives hang-up requests from the device and answers
 * each one with separate results for ending the call and for sending an SMS.
 */
package com.pritezo.wearkit.apis.ability.base

import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

interface WKNotificationAbility {

    interface Compat {
        /**
         * Whether to support notifications of the specified app
         */
        fun isSupportAppNotification(packageName: String): Boolean
    }

    val compat: Compat

    /**
     * Send notification of the specified app
     */
    fun sendAppNotification(
        packageName: String,
        title: String,
        content: String,
        tickerText: String
    ): Completable

    /**
     * Send telephony notification
     */
    fun sendTelephonyNotification(type: Int, phoneNumber: String?, name: String?): Completable

    fun getTelephonyConfig(): Boolean

    fun setTelephonyConfig(isEnabled: Boolean): Completable

    fun observeTelephonyConfig(replay: Boolean): Observable<Boolean>

    fun observeTelephonyHangup(): Observable<WKTelephonyHangup>

    /**
     * Reports how the hang-up was handled, with one ReplayResult for ending the call and one for
     * sending the SMS.
     */
    fun replayTelephonyHangup(endCall: ReplayResult, sendSms: ReplayResult): Completable

    enum class ReplayResult {
        SUCCESS, FAIL_NO_PERMISSION, FAIL_UNKNOWN
    }
}
