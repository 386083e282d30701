/*
 * Generates fake health sync data for the connected device instead of reading it from the device.
 * syncData walks the requested types one after another and calls syncItem for each; syncItem waits
 * 300 ms, builds random records on the computation scheduler and wraps them with the connector's
 * device type, address and token. Each generator resumes from a per-device, per-type timestamp
 * kept in shared preferences, so repeated syncs continue where the previous one stopped instead of
 * repeating records. Progress goes out through a serialized subject: 0 on subscribe, a step per
 * finished type, 127 on completion and -128 on error or dispose.
 */
package com.pritezo.wearkit.apis.internal

import android.content.Context
import android.content.SharedPreferences
import com.pritezo.wearkit.apis.WKWearKit
import com.pritezo.wearkit.apis.exception.WKOperationException
import com.pritezo.wearkit.apis.model.data.ExternalSyncData
import com.pritezo.wearkit.apis.model.data.WKSleepAlgorithm
import com.pritezo.wearkit.apis.model.data.WKSleepItem
import com.pritezo.wearkit.apis.model.data.WKSyncData
import com.pritezo.wearkit.apis.util.WKSleepHelper
import com.pritezo.wearkit.apis.util.WKSyncMocker
import com.pritezo.wearkit.apis.util.WKSyncTimeProvider
import com.pritezo.wearkit.base.connector.ConnectorState
import com.pritezo.wearkit.base.model.data.BloodOxygenItem
import com.pritezo.wearkit.base.model.data.BloodPressureItem
import com.pritezo.wearkit.base.model.data.HeartRateItem
import com.pritezo.wearkit.base.model.data.ITimestampSeconds
import com.pritezo.wearkit.base.model.data.PressureItem
import com.pritezo.wearkit.base.model.data.TemperatureItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.TimeUnit

internal class InternalSyncMocker(private val wearkit: WKWearKit) : WKSyncMocker {

    companion object {
        private const val TAG = "Mocker"

        // Marker for types that have no mock data; mapped to null in the sync result.
        private val NO_DATA = Any()
    }

    private val preferences: SharedPreferences = wearkit.application.getSharedPreferences("sp_wk_apis_sdk", Context.MODE_PRIVATE)
    /**
     * A PublishSubject gives observers only values emitted after they subscribe; it is serialized
     * because onNext comes both from the subscribing thread and from success callbacks on
     * computation threads.
     */
    private val syncStateSubject: Subject<Int> = PublishSubject.create<Int>().toSerialized()

    /**
     * Volatile so isSyncing, read from any thread, sees writes made inside the Rx callbacks.
     */
    @Volatile
    private var syncing: Boolean = false

    /**
     * Types 8 and 99 appear in this list but have no branch in generateMockData, so syncing them
     * yields null data.
     */
    override fun getSyncTypes(): Single<IntArray> {
        return Single.just(
            intArrayOf(
                8, 1, 99, 2, 3, 4, 9, 15, 5, 11, 16, 6, 10, 17, 7, 12, 18, 13, 14, 19
            )
        )
    }

    @Deprecated(message = "Use syncData instead")
    override fun syncItem(type: Int, startTimestampSeconds: Long, endTimestampSeconds: Long): Single<WKSyncData> {
        val proxyKit = wearkit.proxyKit
        if (proxyKit.connector.connectorState != ConnectorState.CONNECTED) {
            return Single.error(IllegalStateException("No Connected Device"))
        }
        val deviceType = proxyKit.connector.deviceType ?: return Single.error(IllegalStateException("No Connected Device"))
        val deviceAddress = proxyKit.connector.device?.address ?: return Single.error(IllegalStateException("No Connected Device"))
        val deviceToken = proxyKit.connector.deviceToken ?: return Single.error(IllegalStateException("No Connected Device"))

        // The NO_DATA marker travels through the Single and becomes null only in ExternalSyncData,
        // because an RxJava 3 Single cannot emit null.
        return Completable.timer(300L, TimeUnit.MILLISECONDS)
            .andThen(
                Single.create<Any> { emitter ->
                    emitMockData(deviceAddress, type, emitter)
                }.subscribeOn(Schedulers.computation())
                    .map<WKSyncData> { data: Any ->
                        ExternalSyncData(
                            deviceType,
                            deviceAddress,
                            deviceToken,
                            type,
                            if (data === NO_DATA) null else data
                        )
                    }
            )
    }

    private fun emitMockData(deviceAddress: String, type: Int, emitter: SingleEmitter<Any>) {
        emitter.onSuccess(generateMockData(deviceAddress, type))
    }

    /**
     * Each type goes either to evenly spaced records, to sparse random records or, for type 2, to
     * sleep segments. Value ranges: heart rate 40–99, blood oxygen 80–99, blood pressure 100–149
     * over 60–89, pressure 20–99, and the two temperatures 36–37 and 20–21.
     */
    private fun generateMockData(deviceAddress: String, type: Int): Any {
        val random = Random()
        return when (type) {
            1 -> generateSpacedRecords(deviceAddress, type) {
                HeartRateItem(it, 40 + random.nextInt(60))
            }
            2 -> {
                // The sleep summary uses the first item's belong value, which is the same
                // start-of-today time for every generated item; an empty list maps to NO_DATA.
                generateSleepItems(deviceAddress, random).let {
                    if (it.isNotEmpty()) {
                        WKSleepHelper.calculate(it.first().belong, it, WKSleepAlgorithm.FITCLOUD_DEFAULT)
                    } else {
                        NO_DATA
                    }
                }
            }
            3 -> generateSpacedRecords(deviceAddress, type) {
                BloodOxygenItem(it, 80 + random.nextInt(20))
            }
            4 -> generateRandomRecords(deviceAddress, type) {
                HeartRateItem(it, 40 + random.nextInt(60))
            }
            5 -> generateSpacedRecords(deviceAddress, type) {
                HeartRateItem(it, 40 + random.nextInt(60))
            }
            6 -> generateSpacedRecords(deviceAddress, type) {
                BloodPressureItem(it, 100 + random.nextInt(50), 60 + random.nextInt(30))
            }
            7 -> generateSpacedRecords(deviceAddress, type) {
                PressureItem(it, 20 + random.nextInt(80))
            }
            9 -> generateRandomRecords(deviceAddress, type) {
                HeartRateItem(it, 40 + random.nextInt(60))
            }
            10 -> generateRandomRecords(deviceAddress, type) {
                BloodPressureItem(it, 100 + random.nextInt(50), 60 + random.nextInt(30))
            }
            11 -> generateRandomRecords(deviceAddress, type) {
                BloodOxygenItem(it, 80 + random.nextInt(20))
            }
            12 -> generateRandomRecords(deviceAddress, type) {
                PressureItem(it, 20 + random.nextInt(80))
            }
            13 -> generateSpacedRecords(deviceAddress, type) {
                TemperatureItem(it, 36f + random.nextFloat(), 20f + random.nextFloat())
            }
            14 -> generateRandomRecords(deviceAddress, type) {
                TemperatureItem(it, 36f + random.nextFloat(), 20f + random.nextFloat())
            }
            15 -> generateRandomRecords(deviceAddress, type) {
                HeartRateItem(it, 40 + random.nextInt(60))
            }
            16 -> generateRandomRecords(deviceAddress, type) {
                BloodOxygenItem(it, 80 + random.nextInt(20))
            }
            17 -> generateRandomRecords(deviceAddress, type) {
                BloodPressureItem(it, 100 + random.nextInt(50), 60 + random.nextInt(30))
            }
            18 -> generateRandomRecords(deviceAddress, type) {
                PressureItem(it, 20 + random.nextInt(80))
            }
            19 -> generateRandomRecords(deviceAddress, type) {
                TemperatureItem(it, 36f + random.nextFloat(), 20f + random.nextFloat())
            }
            else -> NO_DATA
        }
    }

    /**
     * Builds two to six sleep segments of 20–59 minutes each, with a random state from 0 to 3,
     * back to back from the resume point, and stops before a segment would run past now. The
     * stored time becomes the end of the last segment, or the resume point itself when none fit.
     */
    private fun generateSleepItems(deviceAddress: String, random: Random): List<WKSleepItem> {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val lastSyncTime = getLastSyncTime(deviceAddress, 2)
        val currentTime = System.currentTimeMillis()
        // GENERATE_ONE_DAY selects the window: the last 24 hours, or else since local midnight (at
        // 10:00 that is 00:00 today).
        val startTime = if (WKSyncMocker.GENERATE_ONE_DAY) {
            currentTime - 24 * 60 * 60 * 1000
        } else {
            toStartOfDay(Calendar.getInstance(), currentTime).time
        }
        val endTime = toStartOfDay(Calendar.getInstance(), currentTime).time
        // A stored time newer than the window start wins, so earlier segments are not produced
        // again; on the first run the stored value is 0 and the window start is used.
        var actualTime = if (lastSyncTime > startTime) {
            lastSyncTime
        } else {
            startTime
        }

        val result = ArrayList<WKSleepItem>()
        val count = random.nextInt(5) + 2
        while (actualTime < currentTime && result.size < count) {
            // Fits in Int: the largest segment is 59 * 60,000 = 3,540,000 ms.
            val length = (random.nextInt(40) + 20) * 60 * 1000
            if (actualTime + length > currentTime) {
                break
            }
            val item = WKSleepItem(
                actualTime / 1000,
                random.nextInt(4),
                length / 1000,
                endTime / 1000L
            )
            logGenerated(sdf, item, "sleep")
            result.add(item)
            actualTime += length
        }
        setLastSyncTime(deviceAddress, 2, actualTime)
        return result
    }

    // One record every 5 minutes, at most 12 per call.
    private fun <T : ITimestampSeconds> generateSpacedRecords(
        deviceAddress: String,
        type: Int,
        generate: (timestampSeconds: Long) -> T
    ): List<T> {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val lastSyncTime = getLastSyncTime(deviceAddress, type)
        val currentTime = System.currentTimeMillis()
        val startTime = if (WKSyncMocker.GENERATE_ONE_DAY) {
            currentTime - 24 * 60 * 60 * 1000
        } else {
            toStartOfDay(Calendar.getInstance(), currentTime).time
        }
        var actualTime = if (lastSyncTime > startTime) {
            lastSyncTime
        } else {
            startTime
        }
        // The first record falls 5 minutes after the resume point, so the last stored record is
        // not emitted again. Example: stored 09:00 and now 10:02 gives 09:05 through 10:00,
        // exactly 12 records, and 10:00 is stored.
        actualTime += 5 * 60 * 1000
        // The last generated time is stored; without any record the stored time stays unchanged.
        var lastGeneratedTime = lastSyncTime
        val result = ArrayList<T>()
        while (actualTime < currentTime) {
            lastGeneratedTime = actualTime
            val item = generate(actualTime / 1000L)
            logGenerated(sdf, item, if (type == 4) "resting" else "monitor")
            result.add(item)
            // The cap is checked after adding, so the loop ends with the 12th record.
            if (result.size < 12) {
                actualTime += 5 * 60 * 1000
                continue
            }
            break
        }
        setLastSyncTime(deviceAddress, type, lastGeneratedTime)
        return result
    }

    // A few randomly placed records, only when at least an hour has passed since the start time.
    private fun <T : ITimestampSeconds> generateRandomRecords(
        deviceAddress: String,
        type: Int,
        generate: (timestampSeconds: Long) -> T
    ): List<T> {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        val lastSyncTime = getLastSyncTime(deviceAddress, type)
        val currentTime = System.currentTimeMillis()
        val startTime = if (WKSyncMocker.GENERATE_ONE_DAY) {
            currentTime - 24 * 60 * 60 * 1000
        } else {
            toStartOfDay(Calendar.getInstance(), currentTime).time
        }
        val actualTime = if (lastSyncTime > startTime) {
            lastSyncTime
        } else {
            startTime
        }
        // actualTime is kept unchanged because the stored time is derived from it, while
        // actualTime2 walks forward in 5-minute slots.
        var actualTime2 = actualTime
        val result = ArrayList<T>()
        // With less than an hour between the resume point and now, no records are produced, but
        // the stored time still moves forward one hour.
        if (actualTime2 + 60 * 60 * 1000 < currentTime) {
            val random = Random()
            // maxCount is 0, 1 or 2. With 0 or 1 the first record already meets the limit, so at
            // most two records come out, and none if every coin flip fails before now.
            val maxCount = random.nextInt(3)
            while (actualTime2 < currentTime) {
                if (random.nextBoolean()) {
                    val item = generate(actualTime2 / 1000L)
                    logGenerated(sdf, item, "manual")
                    result.add(item)
                    if (result.size < maxCount) {
                        actualTime2 += 5 * 60 * 1000
                        continue
                    } else {
                        break
                    }
                } else {
                    actualTime2 += 5 * 60 * 1000
                }
            }
        }
        // Stored as resume point plus one hour, whatever the record timestamps were. Example:
        // resume 08:00, now 08:30 gives no records and stores 09:00.
        setLastSyncTime(deviceAddress, type, actualTime + 60 * 60 * 1000)
        return result
    }

    private fun <T : ITimestampSeconds> logGenerated(sdf: SimpleDateFormat, item: T, typeStr: String) {
        // Seconds are converted back to milliseconds for formatting. Each generator creates its
        // own SimpleDateFormat, so no formatter is shared between threads.
        val dateStr = sdf.format(Date(item.timestampSeconds * 1000))
        Timber.tag(TAG).i("generate $typeStr ${dateStr} -> $item")
    }

    private fun getLastSyncTime(deviceAddress: String, type: Int): Long {
        // Key example: address "AA:BB" with type 3 gives "AABB_sync_3". A missing key reads as 0,
        // which the window start always exceeds.
        return preferences.getLong(deviceAddress.replace(":", "") + "_sync_" + type, 0)
    }

    private fun setLastSyncTime(deviceAddress: String, type: Int, time: Long) {
        preferences.edit().putLong(deviceAddress.replace(":", "") + "_sync_" + type, time).apply()
    }

    /**
     * Mutates the Calendar it is given, so callers pass a fresh instance; midnight is taken in the
     * default time zone.
     */
    private fun toStartOfDay(clone: Calendar, time: Long): Date {
        clone.timeInMillis = time
        clone[Calendar.HOUR_OF_DAY] = 0
        clone[Calendar.MINUTE] = 0
        clone[Calendar.SECOND] = 0
        clone[Calendar.MILLISECOND] = 0
        return clone.time
    }

    override fun syncData(timeProvider: WKSyncTimeProvider, vararg types: Int): Observable<WKSyncData> {
        // The flag is set only on subscribe, so this rejects a new sync only while an earlier,
        // already subscribed one is still running.
        if (syncing) {
            Timber.tag(TAG).i("syncData is syncing")
            return Observable.error(WKOperationException(WKOperationException.ERROR_SYNC_DATA))
        } else {
            // Integer division: three types give 33 each, so progress reaches 99 before the 127
            // completion value. An empty types array throws ArithmeticException here, before any
            // Observable exists.
            val step = 100 / types.size
            // concatMapSingle runs one type at a time, so increments of this captured counter
            // never overlap.
            var count = 0
            return Observable.fromIterable(types.toList())
                .concatMapSingle { index ->
                    val timesStamp = timeProvider.getRange(index)
                    syncItem(index, timesStamp.startTimestampSeconds, timesStamp.endTimestampSeconds)
                        .doOnSuccess {
                            count += step
                            syncStateSubject.onNext(count)
                        }
                }
                .doOnSubscribe {
                    Timber.tag(TAG).i("syncData OnSubscribe")
                    syncing = true
                    syncStateSubject.onNext(0)
                }
                .doOnComplete {
                    onSyncCompleted()
                }
                .doOnDispose {
                    onSyncDisposed()
                }
                .doOnError {
                    Timber.tag(TAG).w(it,"syncData OnError")
                    syncing = false
                    syncStateSubject.onNext(-128)
                }
        }
    }

    private fun onSyncCompleted() {
        Timber.tag(TAG).i("syncData OnComplete")
        syncing = false
        syncStateSubject.onNext(127)
    }

    private fun onSyncDisposed() {
        Timber.tag(TAG).i("syncData OnDispose")
        syncing = false
        syncStateSubject.onNext(-128)
    }

    /**
     * Reflects the volatile flag that the subscribe, complete, error and dispose callbacks set or
     * clear.
     */
    override val isSyncing: Boolean
        get() = syncing

    override fun observeSyncState(): Observable<Int> {
        // The subject itself is returned, so observers see only values emitted after they
        // subscribe.
        return syncStateSubject
    }
}
