package glass.relay.bridge

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import glass.relay.bridge.oem.BatteryExemptionRoute

/**
 * Keeping Record my day alive through battery saving: the system's exemption, and the extra step
 * some phone makers add in their own settings.
 */
object BatteryOptimisation {

    /** A maker's own battery setting: what to do there, and the screens that hold it, first found wins. */
    class MakerAdvice(val instruction: String, internal val screens: List<ComponentName>)

    fun isExempt(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < BatteryExemptionRoute.FIRST_SDK) return true
        val power = context.getSystemService(PowerManager::class.java) ?: return false
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun exemptionRoute(context: Context): BatteryExemptionRoute =
        BatteryExemptionRoute.choose(Build.VERSION.SDK_INT, isExempt(context), dialogDeclared(context))

    /** Opens the per-app prompt, or the system list where the prompt is not declared. */
    fun requestExemption(context: Context) {
        val intent = when (exemptionRoute(context)) {
            BatteryExemptionRoute.None -> return
            BatteryExemptionRoute.Dialog ->
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
            BatteryExemptionRoute.SystemList -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        }
        start(context, intent)
    }

    /** The advice for this phone's maker, or null when the system exemption is all it needs. */
    fun manufacturerAdvice(): MakerAdvice? = advice(Build.MANUFACTURER)

    /** Opens the maker's own setting, or the app's system page when none of its screens is there. */
    fun openManufacturerSettings(context: Context) {
        val screens = manufacturerAdvice()?.screens.orEmpty()
        val opened = screens.any { start(context, Intent().setComponent(it)) }
        if (!opened) {
            start(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)))
        }
    }

    internal fun advice(maker: String?): MakerAdvice? = when (maker?.trim()?.lowercase()) {
        "xiaomi", "redmi", "poco" -> MakerAdvice(
            "Turn on Autostart for Relay, and set its battery saver to No restrictions.",
            listOf(ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
        )
        "huawei", "honor" -> MakerAdvice(
            "In App launch, set Relay to Manage manually and leave all three switches on.",
            listOf(
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            ),
        )
        "samsung" -> MakerAdvice(
            "Add Relay to Never sleeping apps in the battery settings.",
            listOf(ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity")),
        )
        "oppo", "realme" -> MakerAdvice(
            "Allow Relay to start by itself and to run in the background.",
            listOf(ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
        )
        "vivo" -> MakerAdvice(
            "Allow Relay to run in the background in the battery settings.",
            listOf(ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
        )
        "oneplus" -> MakerAdvice(
            "Turn off battery optimisation for Relay and allow it to start by itself.",
            listOf(ComponentName("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity")),
        )
        else -> null
    }

    private fun dialogDeclared(context: Context): Boolean = runCatching {
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        info.requestedPermissions.orEmpty().contains(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    }.getOrDefault(false)

    private fun start(context: Context, intent: Intent): Boolean = runCatching {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess
}
