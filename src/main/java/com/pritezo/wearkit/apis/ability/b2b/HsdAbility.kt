/*
 * Declares the HSD feature set, with a Compat object telling which parts the device supports and
 * how many tasks and habits it takes. Parental mode, class room mode, habits and tasks come as
 * pairs: the request call returns a value in a Single, and the set call takes one and returns a
 * Completable. Usage info, game records, ranking trends, ice labels and reward exchange have
 * single calls.
 */
package com.pritezo.wearkit.apis.ability.b2b

import androidx.annotation.Keep
import com.pritezo.wearkit.apis.model.b2b.HsdClassRoomMode
import com.pritezo.wearkit.apis.model.b2b.HsdGameRankingTrend
import com.pritezo.wearkit.apis.model.b2b.HsdGameRecord
import com.pritezo.wearkit.apis.model.b2b.HsdHabit
import com.pritezo.wearkit.apis.model.b2b.HsdParentalMode
import com.pritezo.wearkit.apis.model.b2b.HsdTask
import com.pritezo.wearkit.apis.model.b2b.HsdUsageInfo
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

interface HsdAbility {

    @get:Keep
    val compat: Compat

    @Keep
    interface Compat {
        /**
         * Supported usage info abilities
         */
        @get:Keep
        val isSupportUsageInfo: Boolean

        /**
         * Supported game abilities
         */
        @get:Keep
        val isSupportGame: Boolean

        /**
         * Supported parental mode abilities
         */
        @get:Keep
        val isSupportParentalMode: Boolean

        /**
         * Supported class room mode abilities
         */
        @get:Keep
        val isSupportClassRoomMode: Boolean

        /**
         * Supported class room mode loop times abilities
         */
        @get:Keep
        val isSupportClassRoomModeRepeat: Boolean

        /**
         * Supported ice abilities
         */
        @get:Keep
        val isSupportIce: Boolean

        /**
         * Maximum number of support tasks
         */
        @get:Keep
        val taskMaxNumber: Int

        /**
         * Maximum number of support habit
         */
        @get:Keep
        val habitMaxNumber: Int

    }

    /**
     * App and game usage share the nested list shape; isSupportUsageInfo and isSupportGame are the
     * related Compat flags.
     */
    @Keep
    fun requestAppUsageInfo(): Single<List<List<HsdUsageInfo>>>

    @Keep
    fun requestGameUsageInfo(): Single<List<List<HsdUsageInfo>>>

    @Keep
    fun requestParentalMode(): Single<HsdParentalMode>

    @Keep
    fun setParentalMode(mode: HsdParentalMode): Completable

    @Keep
    fun requestClassRoomMode(): Single<HsdClassRoomMode>

    /**
     * Compat reports support for this mode with isSupportClassRoomMode and, separately, its repeat
     * setting with isSupportClassRoomModeRepeat.
     */
    @Keep
    fun setClassRoomMode(mode: HsdClassRoomMode): Completable

    @Keep
    fun resetUsageInfo(): Completable

    @Keep
    fun setGameRankingTrends(trends: List<HsdGameRankingTrend>): Completable

    @Keep
    fun requestGameHighestRecords(gameType: Int): Single<List<HsdGameRecord>>

    /**
     * The matching Compat flag is isSupportIce.
     */
    @Keep
    fun setIceLabels(labels: List<String>): Completable

    @Keep
    fun requestHabits(): Single<List<HsdHabit>>

    /**
     * Compat.habitMaxNumber gives the maximum number of habits supported.
     */
    @Keep
    fun setHabits(habits: List<HsdHabit>): Completable

    /**
     * The result mirrors setTasks(coins, tasks): an Int followed by the task list, whose maximum
     * size Compat.taskMaxNumber gives.
     */
    @Keep
    fun requestTasks(): Single<Pair<Int, List<HsdTask>>>

    @Keep
    fun setTasks(coins: Int, tasks: List<HsdTask>): Completable

    @Keep
    fun exchangeTaskReward(): Single<Boolean>

}
