/*
 * Declares how app code drives one wearable's Bluetooth link. A caller sets the auto-reconnect
 * policy and calls connect with a device type, address, auth mode and user identity. It then
 * follows progress through RxJava streams of state, errors and bondable devices. Several values
 * come both as a stream and as a current-value property, such as observeConnectorState with
 * connectorState. After a drop, disconnectedCause and disconnectedReason describe it.
 */
package com.pritezo.wearkit.apis

import android.bluetooth.BluetoothDevice
import androidx.annotation.Keep
import com.pritezo.wearkit.apis.model.WKUserInfo
import com.pritezo.wearkit.apis.model.core.WKDeviceType
import com.pritezo.wearkit.base.connector.AuthMode
import com.pritezo.wearkit.base.connector.AutoReconnectMode
import com.pritezo.wearkit.base.connector.ConnectorError
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.connector.DisconnectedCause
import com.pritezo.wearkit.base.connector.DisconnectedReason
import com.pritezo.wearkit.base.utils.Optional
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

interface WKConnector {
    /**
     * 自动重连模式
     */
    @Keep
    fun setAutoReconnectMode(mode: AutoReconnectMode)

    /**
     * 断开后最小重新连接间隔（秒）
     */
    @Keep
    fun setAutoReconnectInterval(minSeconds: Int)

    @Keep
    fun observeConnectorState(): Observable<ConnectorState>

    @get:Keep
    val connectorState: ConnectorState

    @Keep
    fun reconnect()

    /**
     * 此值为调用[connect]时传递的值
     */
    @get:Keep
    val deviceType: WKDeviceType

    @Keep
    fun connect(type: WKDeviceType,
                address: String,
                authMode: AuthMode,
                authCode: String?,
                userId: String)

    /**
     * Takes the same five values as the other connect, plus sex, age, height and weight, the four
     * values setUserInfo takes.
     */
    @Keep
    fun connect(type: WKDeviceType,
                address: String,
                authMode: AuthMode,
                authCode: String?,
                userId: String,
                sex: Boolean,
                age: Int,
                height: Float,
                weight: Float)

    @Keep
    fun disconnect()

    @Keep
    fun close()

    /**
     * A Single cannot emit null in RxJava 3, so an absent device comes as an empty Optional;
     * removeBond uses the same shape.
     */
    @Keep
    fun createBond(): Single<Optional<BluetoothDevice>>

    @Keep
    fun removeBond(): Single<Optional<BluetoothDevice>>

    @Keep
    fun clear(removeBond: Boolean): Completable

    var isAutoCreateBond: Boolean

    /**
     * A getter with no body is the default accessor, so this is an ordinary read-only property.
     */
    val isBindOrLogin: Boolean
        get

    @Keep
    fun setUserInfo(sex: Boolean, age: Int, height: Float, weight: Float): Completable

    @Keep
    fun observeConnectorError(): Observable<ConnectorError>

    @Keep
    fun observeDeviceCanBond(): Observable<Optional<BluetoothDevice>>

    /**
     * Plain nullable counterpart of observeDeviceCanBond, whose stream needs Optional because an
     * Observable cannot emit null.
     */
    val deviceCanBond: BluetoothDevice?

    val device: BluetoothDevice?

    /**
     * Device token.
     */
    val deviceToken: String?

    @Keep
    fun syncUserInfo(info: WKUserInfo): Maybe<WKUserInfo>

    /**
     * Disconnection cause
     */
    val disconnectedCause: DisconnectedCause

    /**
     * Disconnection details
     */
    val disconnectedReason: DisconnectedReason?
}
