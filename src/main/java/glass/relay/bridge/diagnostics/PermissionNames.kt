/*
 * Reduces a permission request to one group name, and its grant results to one answer string.
 */
package glass.relay.bridge.diagnostics

import android.Manifest

/**
 * Maps Android manifest permission names to coarse group names; unknown
 * permissions fall into "other".
 */
object PermissionNames {

    private val byManifest: Map<String, String> = mapOf(
        Manifest.permission.RECORD_AUDIO to "microphone",
        Manifest.permission.CAMERA to "camera",
        Manifest.permission.POST_NOTIFICATIONS to "notifications",
        Manifest.permission.ACCESS_FINE_LOCATION to "location",
        Manifest.permission.ACCESS_COARSE_LOCATION to "location",
        Manifest.permission.BLUETOOTH_CONNECT to "nearby",
        Manifest.permission.BLUETOOTH_SCAN to "nearby",
        Manifest.permission.NEARBY_WIFI_DEVICES to "local_network",
        Manifest.permission.READ_CONTACTS to "contacts",
        Manifest.permission.READ_MEDIA_IMAGES to "photos",
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED to "photos",
        Manifest.permission.WRITE_EXTERNAL_STORAGE to "photos",
        "android.permission.health.READ_WEIGHT" to "health",
        "android.permission.health.READ_EXERCISE" to "health",
        "android.permission.health.WRITE_NUTRITION" to "health",
    )

    fun of(manifestNames: Collection<String>): String {
        // Several permissions may share a group, so the groups are collected into a set. For
        // example, CAMERA plus RECORD_AUDIO gives {camera, microphone}, and microphone is returned
        // because it comes first in ORDER.
        val groups = manifestNames.map { byManifest[it] ?: "other" }.toSet()
        for (g in ORDER) if (g in groups) return g
        // Every group in byManifest is listed in ORDER, so this line is reached only for an empty
        // collection.
        return "other"
    }

    fun of(manifestName: String): String = of(listOf(manifestName))

    /**
     * For example, [true, false] gives limited, [true, true] gives granted, and an empty list
     * gives denied.
     */
    fun answer(results: Collection<Boolean>): String = when {
        results.isEmpty() -> "denied"
        results.all { it } -> "granted"
        results.any { it } -> "limited"
        else -> "denied"
    }

    /**
     * Rebuilt on each read, and includes other even though no manifest name maps to it.
     */
    val all: Set<String>
        get() = byManifest.values.toSet() + "other"

    private val ORDER = listOf(
        "microphone", "camera", "location", "contacts", "photos",
        "health", "notifications", "local_network", "nearby", "other",
    )
}
