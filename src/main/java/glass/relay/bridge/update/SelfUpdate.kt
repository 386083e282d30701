package glass.relay.bridge.update

import android.os.Build
import org.json.JSONObject

/**
 * The self-update's logic, as pure functions. Android itself is expressed only as the plain
 * values its callers pass in, so every decision here is exercisable by a JVM test.
 */
object SelfUpdate {

    /** How often a running app asks whether an update exists. */
    const val CHECK_EVERY_MS: Long = 6 * 60 * 60 * 1_000

    /** A process's first check goes out once the last one is at least this old. */
    const val LAUNCH_FLOOR_MS: Long = 5 * 60 * 1_000

    /** How long before asking again after an ask or a dismissal. */
    const val ASK_AGAIN_MS: Long = 24 * 60 * 60 * 1_000

    /** The largest APK an update may ask the device to take. */
    const val MAX_APK_BYTES: Long = 400L * 1024 * 1024

    /** How long to wait for a validated network before looking. */
    const val NETWORK_WAIT_MS: Long = 30_000

    /** How long a process that is not on screen settles after starting before it looks. */
    const val COLD_BACKGROUND_SETTLE_MS: Long = 15_000

    /** The Play Store's installer package. */
    const val PLAY_STORE = "com.android.vending"

    /** Days an update must have been available on Play before a flexible update is offered. */
    const val PLAY_AUTO_UPDATE_DAYS = 2

    /** How many versions behind are tolerated: further behind asks Play for an immediate
     *  update, and an APK at most this far behind waits for an unmetered network. */
    const val IMMEDIATE_BEHIND = 3

    /** This platform's release, as the manifest must describe it to be acted on. */
    data class AndroidRelease(
        val version: String,
        val versionCode: Int,
        val url: String,
        val sha256: String,
    )

    /** The release for this platform, or null when the manifest does not describe one that can
     *  be acted on. */
    fun androidRelease(json: String?): AndroidRelease? {
        if (json.isNullOrBlank()) return null
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val android = root.optJSONObject("latest")?.optJSONObject("android") ?: return null
        val version = (android.opt("version") as? String)?.trim().orEmpty()
        /**
         * Only an integral JSON number is taken, so 5.0 or "5" makes the whole release null. Zero
         * and negatives get through this match but are refused below.
         */
        val code: Int = when (val raw = android.opt("versionCode")) {
            is Int -> raw
            is Long -> if (raw in 1..Int.MAX_VALUE) raw.toInt() else return null
            else -> return null
        }
        val url = (android.opt("url") as? String)?.trim().orEmpty()
        /**
         * The digest is lowercased before matching, so uppercase hex from the manifest is
         * accepted.
         */
        val sha256 = (android.opt("sha256") as? String)?.trim()?.lowercase().orEmpty()
        if (version.isEmpty() || code <= 0) return null
        if (!isHttps(url)) return null
        if (!SHA256.matches(sha256)) return null
        return AndroidRelease(version, code, url, sha256)
    }

    /** An absolute https address with a host: no other scheme, and no userinfo or whitespace
     *  in the host part. */
    private fun isHttps(url: String): Boolean {
        if (!url.startsWith("https://", ignoreCase = true)) return false
        val rest = url.substring("https://".length)
        val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        if (authority.isEmpty() || authority.contains('@')) return false
        return authority.none { it.isWhitespace() }
    }

    private val SHA256 = Regex("^[0-9a-f]{64}$")

    /** Whether a check is due now: every six hours, and for a process's first check once the
     *  last one is past the launch floor. A backward jump (the clock corrected) checks rather
     *  than going quiet for however long the clock lied. */
    fun checkDue(lastCheckMs: Long?, nowMs: Long, firstOfProcess: Boolean): Boolean {
        val last = lastCheckMs
        // When the clock reads earlier than the last check, the age test is skipped and the check
        // is due.
        if (last != null && nowMs >= last) {
            val age = nowMs - last
            // With a last check 10 minutes ago, a process's first check is due because it is past
            // the 5-minute floor. A later check waits for the full six hours.
            if (age < CHECK_EVERY_MS && (!firstOfProcess || age < LAUNCH_FLOOR_MS)) return false
        }
        return true
    }

    /** How this device gets updates: Play for a store build Play installed, APKs for a
     *  sideload build installed from elsewhere, otherwise none. */
    fun channel(installer: String?, sideloadBuild: Boolean): Channel =
        when (installer) {
            // A sideload build that Play installed, or a store build from anywhere else, gets no
            // channel.
            PLAY_STORE -> if (sideloadBuild) Channel.None else Channel.Play
            else -> if (sideloadBuild) Channel.Apk else Channel.None
        }

    enum class Channel { Play, Apk, None }

    /** Which in-app update, if any, to ask Play for. */
    enum class PlayPlan { None, Flexible, Immediate }

    /**
     * An Immediate plan skips staleness and the ask-again gap. When Immediate is disallowed, even
     * a far-behind update falls through to the flexible rules.
     */
    fun playPlan(
        installedCode: Int,
        availableCode: Int?,
        stalenessDays: Int?,
        flexibleAllowed: Boolean,
        immediateAllowed: Boolean,
        lastAskedMs: Long?,
        nowMs: Long,
    ): PlayPlan {
        val available = availableCode ?: return PlayPlan.None
        if (available <= installedCode) return PlayPlan.None
        // Installed 10 and available 14 is four behind, which exceeds IMMEDIATE_BEHIND. Available
        // 13 is not.
        if (available - installedCode > IMMEDIATE_BEHIND && immediateAllowed) {
            return PlayPlan.Immediate
        }
        if (!flexibleAllowed) return PlayPlan.None
        // Unknown staleness counts as zero days, so no flexible update is offered.
        if ((stalenessDays ?: 0) < PLAY_AUTO_UPDATE_DAYS) return PlayPlan.None
        val asked = lastAskedMs
        // An ask timestamped in the future does not block asking.
        if (asked != null && nowMs >= asked && nowMs - asked < ASK_AGAIN_MS) return PlayPlan.None
        return PlayPlan.Flexible
    }

    sealed class ApkPlan {
        object None : ApkPlan()
        /** Fetch this release. */
        data class Download(val release: AndroidRelease) : ApkPlan()
        /** Close enough behind to wait for an unmetered network. */
        object WaitForUnmetered : ApkPlan()
    }

    fun apkPlan(installedCode: Int, release: AndroidRelease?, metered: Boolean): ApkPlan {
        val offered = release ?: return ApkPlan.None
        if (offered.versionCode <= installedCode) return ApkPlan.None
        // On a metered network, installed 10 with offered 13 waits. Offered 14 downloads anyway.
        if (metered && offered.versionCode - installedCode <= IMMEDIATE_BEHIND) {
            return ApkPlan.WaitForUnmetered
        }
        return ApkPlan.Download(offered)
    }

    enum class InstallMode { Silent, NeedsTap }

    /**
     * Silent when the device allows an unattended install, otherwise NeedsTap. [updateOwner] is
     * who owns updates of this package per PackageManager.
     */
    fun installMode(
        sdk: Int,
        targetSdk: Int,
        ownPackage: String,
        installerOfRecord: String?,
        updateOwner: String?,
        holdsSilentPermission: Boolean,
        unknownSourcesAllowed: Boolean,
    ): InstallMode {
        // Below API 31, every install needs a tap.
        if (sdk < Build.VERSION_CODES.S) return InstallMode.NeedsTap
        if (!holdsSilentPermission || !unknownSourcesAllowed) return InstallMode.NeedsTap
        // Only a package whose installer of record is this app itself installs silently.
        if (installerOfRecord != ownPackage) return InstallMode.NeedsTap
        // From API 34, another package owning updates forces a tap. Having no owner does not.
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            updateOwner != null &&
            updateOwner != ownPackage
        ) return InstallMode.NeedsTap
        if (targetSdk < silentTargetFloor(sdk)) return InstallMode.NeedsTap
        return InstallMode.Silent
    }

    /** True when the install may proceed now: silently once quiet, under a tap once tapped. */
    fun installNow(mode: InstallMode, quiet: Boolean, tapped: Boolean): Boolean = when (mode) {
        // A silent install waits for quiet unless the user tapped first.
        InstallMode.Silent -> quiet || tapped
        InstallMode.NeedsTap -> tapped
    }

    /**
     * True when the notice should show: only while an install waits for a tap, and not within
     * a day of the last dismissal.
     */
    fun showNotice(
        waitingForTap: Boolean,
        dismissedMs: Long?,
        nowMs: Long,
    ): Boolean {
        if (!waitingForTap) return false
        val dismissed = dismissedMs ?: return true
        // A dismissal timestamped in the future does not suppress the notice.
        if (nowMs < dismissed) return true
        // A dismissal 23 hours ago keeps the notice hidden. One 24 hours ago shows it.
        return nowMs - dismissed >= ASK_AGAIN_MS
    }

    /** How long to wait before looking for an update: longer without a validated network, and
     *  off screen until the process has settled. */
    fun lookDelayMs(networkValidated: Boolean, onScreen: Boolean, processAgeMs: Long): Long {
        // Without a validated network the full 30 seconds applies, whether on screen or not.
        if (!networkValidated) return NETWORK_WAIT_MS
        if (!onScreen && processAgeMs < COLD_BACKGROUND_SETTLE_MS) {
            // A process 4000 ms old off screen waits the remaining 11000 ms.
            return COLD_BACKGROUND_SETTLE_MS - processAgeMs
        }
        return 0L
    }

    /** True when nothing the user is doing would be interrupted. */
    fun quiet(voiceOpen: Boolean, recording: Boolean, onScreen: Boolean): Boolean =
        !voiceOpen && !recording && !onScreen

    /** The lowest targetSdk for which a silent APK install is driven at a given runtime API. */
    fun silentTargetFloor(sdk: Int): Int = when {
        // These floors are API 29, 30 and 31. From API 35 the floor trails by two, so 35 needs 33.
        sdk <= 32 -> Build.VERSION_CODES.Q
        sdk == 33 -> Build.VERSION_CODES.R
        sdk == 34 -> Build.VERSION_CODES.S
        else -> sdk - 2
    }

    /** Whether failing to reach the update source is a fault: never without a network, and off
     *  screen not while Data Saver holds the app back. */
    fun unreachedIsFault(
        onScreen: Boolean,
        hasNetwork: Boolean,
        dataSaverHolds: Boolean,
    ): Boolean = hasNetwork && (onScreen || !dataSaverHolds)

    /** The facts of a package, installed or about to be installed. */
    data class PackageFacts(
        val packageName: String,
        val versionCode: Long,
        /** Signing certificate digests, compared trimmed and case-insensitively. */
        val signers: Set<String>,
    )

    /** The outcome of verifying a downloaded archive. */
    sealed class Verdict {
        object Install : Verdict()
        data class Refuse(val why: Refusal) : Verdict()
    }

    /**
     * Through neverRetry, only ChecksumMismatch is worth another download.
     */
    enum class Refusal {
        /** The file's SHA-256 does not match this release's. */
        ChecksumMismatch,
        /** The bytes cannot be read as an APK at all. */
        NotAnApk,
        /** The archive names a different package. */
        WrongPackage,
        /** The archive's version code is not the release's. */
        WrongVersion,
        /** The archive is not newer than the installed build. */
        NotNewer,
        /** The archive's signers differ from the installed build's. */
        SignerMismatch,
        /** Either side claimed no signing facts at all. */
        NoSigners,
    }

    /** True for every refusal but a checksum mismatch, the only one a new download may cure. */
    fun neverRetry(why: Refusal): Boolean = why != Refusal.ChecksumMismatch

    fun verify(
        release: AndroidRelease,
        fileSha256: String,
        archive: PackageFacts?,
        installed: PackageFacts,
    ): Verdict {
        // The checksum is tested first, so the one retryable refusal wins over every other. The
        // file digest is trimmed and compared case-insensitively.
        if (!fileSha256.trim().equals(release.sha256, ignoreCase = true)) {
            return Verdict.Refuse(Refusal.ChecksumMismatch)
        }
        val got = archive ?: return Verdict.Refuse(Refusal.NotAnApk)
        if (got.packageName != installed.packageName) return Verdict.Refuse(Refusal.WrongPackage)
        // The archive must be exactly the release's version, not merely newer than the installed
        // build.
        if (got.versionCode != release.versionCode.toLong()) {
            return Verdict.Refuse(Refusal.WrongVersion)
        }
        if (got.versionCode <= installed.versionCode) return Verdict.Refuse(Refusal.NotNewer)
        // Refusing empty sets here keeps two signerless packages from comparing equal below.
        if (got.signers.isEmpty() || installed.signers.isEmpty()) {
            return Verdict.Refuse(Refusal.NoSigners)
        }
        val norm = { set: Set<String> -> set.map { it.trim().lowercase() }.toSet() }
        // Whole-set equality is required, so a partial overlap of signers is refused.
        if (norm(got.signers) != norm(installed.signers)) {
            return Verdict.Refuse(Refusal.SignerMismatch)
        }
        return Verdict.Install
    }
}
