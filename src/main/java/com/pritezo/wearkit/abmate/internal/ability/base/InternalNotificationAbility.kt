/*
 * Implements the notification ability as a no-op. App and telephony notifications, hangup replies
 * and the telephony setting all complete at once without sending anything. The hangup and config
 * streams never emit, and the stored setting reads false. The compat object declines every app
 * package.
 */
package com.pritezo.wearkit.abmate.internal.ability.base

import com.pritezo.wearkit.apis.ability.base.WKNotificationAbility
import com.pritezo.wearkit.apis.model.message.WKTelephonyHangup
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable

class InternalNotificationAbility : WKNotificationAbility {

    override val compat = object : WKNotificationAbility.Compat {
        override fun isSupportAppNotification(packageName: String): Boolean {
            return false
        }
    }

    override fun sendAppNotification(packageName: String, title: String, content: String, tickerText: String): Completable {
        return Completable.complete()
    }

    override fun sendTelephonyNotification(type: Int, phoneNumber: String?, name: String?): Completable {
        return Completable.complete()
    }

    override fun observeTelephonyHangup(): Observable<WKTelephonyHangup> {
        return Observable.never()
    }

    override fun replayTelephonyHangup(endCall: WKNotificationAbility.ReplayResult, sendSms: WKNotificationAbility.ReplayResult): Completable {
        return Completable.complete()
    }

    override fun setTelephonyConfig(isEnabled: Boolean): Completable {
        return Completable.complete()
    }

    /**
     * Even with replay set, no current value is emitted, unlike getTelephonyConfig, which returns
     * false synchronously.
     */
    override fun observeTelephonyConfig(replay: Boolean): Observable<Boolean> {
        return Observable.never()
    }

    override fun getTelephonyConfig(): Boolean {
        return false
    }

}
