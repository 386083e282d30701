/*
 * Implements the AbMateSDK entry point by holding the application, BLE client and lifecycle
 * observer taken from the builder, and building the scanner, connector and every ability lazily on
 * first access. Each ability wraps the one shared InternalConnector, while the OTA and log
 * abilities both wrap the single file ability. The connector, speech ability and self-made
 * Bluetooth helper are remembered once created, so release() frees only the objects that were
 * actually built.
 */
package com.pritezo.wearkit.abmate.internal

import android.app.Application
import com.polidea.rxandroidble3.RxBleClient
import com.pritezo.aibuds.earphone.ABMateManager
import com.pritezo.wearkit.abmate.apis.AbMateSDK
import com.pritezo.wearkit.abmate.internal.ability.base.InternalDeviceAbility
import com.pritezo.wearkit.abmate.internal.ability.base.InternalFinderAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalFileAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalLogAbility
import com.pritezo.wearkit.abmate.internal.ability.file.InternalOtaAbility
import com.pritezo.wearkit.abmate.internal.ability.speech.InternalSpeechAiAbility
import com.pritezo.wearkit.apis.WKConnector
import com.pritezo.wearkit.apis.WKScanner
import com.pritezo.wearkit.apis.ability.base.WKDeviceAbility
import com.pritezo.wearkit.apis.ability.base.WKFinderAbility
import com.pritezo.wearkit.apis.ability.file.WKLogAbility
import com.pritezo.wearkit.apis.ability.file.WKOtaAbility
import com.pritezo.wearkit.apis.ability.speech.WKSpeechAiAbility
import com.pritezo.wearkit.base.BluetoothHelper
import com.pritezo.wearkit.base.ProcessLifecycleObserver
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import timber.log.Timber

internal class InternalSDK(builder: AbMateSDK.Builder) : AbMateSDK {

    override val application: Application
    override val rxBleClient: RxBleClient
    override val processLifecycleObserver: ProcessLifecycleObserver
    /**
     * Uses the builder's helper when given. Otherwise it creates one and records it in
     * selfBluetoothHelper, so that release() frees only a helper this SDK owns.
     */
    override val bluetoothHelper: BluetoothHelper by lazy {
        builder.bluetoothHelper ?: kotlin.run {
            BluetoothHelper.newInstance(application, tagPrefix = TagPrefix).also {
                selfBluetoothHelper = it
            }
        }
    }
    override val scanner: WKScanner by lazy(LazyThreadSafetyMode.NONE) {
        InternalScanner(rxBleClient, processLifecycleObserver, bluetoothHelper)
    }
    /**
     * Created on first use by any ability, the connector getter or a data call. It is recorded in
     * lazyConnector so release() can skip it when it was never built.
     */
    private val internalConnector: InternalConnector by lazy {
        InternalConnector(
            application = application,
            rxBleClient = rxBleClient,
            processLifecycleObserver = processLifecycleObserver,
            bluetoothHelper = bluetoothHelper,
            builtInFeatures = builder.builtInFeatures,
            testStrictMode = builder.testStrictMode,
            testDeviceNameRegex = builder.testDeviceNameRegex
        ).also {
            lazyConnector = it
        }
    }

    override val deviceAbility: WKDeviceAbility by lazy {
        InternalDeviceAbility(internalConnector)
    }
    override val finderAbility: WKFinderAbility by lazy(LazyThreadSafetyMode.NONE) {
        InternalFinderAbility(internalConnector)
    }
    override val fileAbility: InternalFileAbility by lazy {
        InternalFileAbility(internalConnector)
    }
    override val otaAbility: WKOtaAbility by lazy(LazyThreadSafetyMode.NONE) {
        // Shares the lazily built fileAbility with logAbility instead of creating its own file
        // ability.
        InternalOtaAbility(fileAbility)
    }
    override val logAbility: WKLogAbility by lazy(LazyThreadSafetyMode.NONE) {
        InternalLogAbility(fileAbility)
    }
    override val speechAiAbility: WKSpeechAiAbility
        get() = speechAiAbilityLazy.value
    override val connector: WKConnector
        get() = internalConnector

    /**
     * Kept as an explicit Lazy rather than a delegate so that release() can check isInitialized()
     * without creating the ability just to release it.
     */
    private val speechAiAbilityLazy = lazy {
        InternalSpeechAiAbility(internalConnector)
    }

    init {

        Timber.i("AbMateSDK_v%s", "3.0.2.7")

        // These assignments run before any lazy block can be evaluated, so the lazies can read
        // application, rxBleClient and processLifecycleObserver safely.
        this.application = builder.application
        // Falls back to a new client bound to the application when the builder supplied none.
        this.rxBleClient = builder.rxBleClient ?: RxBleClient.create(application)
        this.processLifecycleObserver = builder.processLifecycleObserver
    }

    override fun release() {
        // Releases the speech ability first, then the self-made helper, then the connector.
        // Objects that were never created are skipped.
        if (speechAiAbilityLazy.isInitialized()) {
            speechAiAbilityLazy.value.release()
        }
        selfBluetoothHelper?.release()
        lazyConnector?.release()
    }

    /** Helper created by this SDK itself when the builder supplied none; released in [release]. */
    private var selfBluetoothHelper: BluetoothHelper? = null

    /** Set only once the connector has actually been created. */
    private var lazyConnector: InternalConnector? = null

    /**
     * Reading this forces the connector to be created if it does not exist yet.
     */
    override val abMateManager: ABMateManager
        get() = internalConnector.abMateManager

    @Deprecated("Use deviceAbility.observeThirdPartyData() instead")
    override fun receiveStarBurstData(): Observable<ByteArray> {
        return internalConnector.abMateRepository.receiveStarBurstData()
    }

    @Deprecated("Use deviceAbility.sendThirdPartyData() instead")
    override fun sendStarBurstData(data: ByteArray): Completable {
        return internalConnector.sendStarBurstData(data)
    }

    /**
     * Reads from the connector's repository, while the matching send goes through the connector
     * itself.
     */
    override fun receiveArtilleryPayData(): Observable<ByteArray> {
        return internalConnector.abMateRepository.receiveArtilleryPayData()
    }

    override fun sendArtilleryPayData(data: ByteArray): Completable {
        return internalConnector.sendArtilleryPayData(data)
    }

    companion object {
        internal const val TagPrefix = "AbMate#"
    }

}
