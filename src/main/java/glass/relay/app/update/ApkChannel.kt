package glass.relay.app.update

import glass.relay.app.RelayApplication
import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.activity.ComponentActivity
import glass.relay.app.telemetry.Diag
import glass.relay.app.telemetry.Telemetry
import glass.relay.bridge.update.SelfUpdate
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Creates the APK update channel. */
fun updateChannel(app: RelayApplication, host: SelfUpdates): UpdateChannel =
    ApkChannel(app, host)

/** Lowercase hex. */
internal fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

/** Where `downloads.json` is published. */
private const val MANIFEST_URL = "https://updates.example/downloads.json"

/**
 * Updates the app by downloading, verifying and installing its APK.
 */
internal class ApkChannel(
	private val app: RelayApplication,
	private val host: SelfUpdates,
) : UpdateChannel {

	private val dir = File(app.cacheDir, "self-update")

	/**
	 * What is staged and waiting, and the install confirmation that has not
	 * been shown yet.
	 */
	@Volatile private var ready: Ready? = null
	@Volatile private var confirm: Intent? = null
	@Volatile private var installing = false

	private class Ready(
		val release: SelfUpdate.AndroidRelease,
		val file: File,
		val targetSdk: Int,
	)

	init {
		/**
		 * Each new channel replaces `current`.
		 */
		current = this
	}

	@Synchronized
	override fun check() {
		val raw = fetch(RELEASES_URL)
		val release = SelfUpdate.androidRelease(raw)
		val plan = SelfUpdate.apkPlan(22, release, metered())
		when (plan) {
			SelfUpdate.ApkPlan.None -> {
				// A missing answer keeps what is staged.
				if (raw != null) forget()
			}
			SelfUpdate.ApkPlan.WaitForUnmetered -> {
				// Waiting changes nothing that is staged.
				Diag.i(TAG, "${release?.versionCode} waits for Wi-Fi")
			}
			is SelfUpdate.ApkPlan.Download -> prepare(plan.release)
		}
	}

	/** Drops what is staged and deletes every saved file. */
	private fun forget() {
		ready = null
		confirm = null
		host.setWaitingForTap(false)
		dir.listFiles()?.forEach { it.delete() }
	}

	private fun prepare(release: SelfUpdate.AndroidRelease) {
		val have = ready
		// The same release with its file still present was verified when it was staged, so it goes
		// straight to deciding.
		if (have != null && have.release == release && have.file.exists()) {
			decide(fromTap = false)
			return
		}

		// A build refused for good is not fetched again.
		if (release.sha256 == host.refusedSha) {
			Diag.i(TAG, "${release.versionCode} was refused before")
			return
		}

		dir.mkdirs()
		val kept = File(dir, "relay-${release.versionCode}.apk")
		// Drop everything else, so only ever one APK sits here.
		dir.listFiles()?.filter { it.name != kept.name }?.forEach { it.delete() }

		// A copy already on disk is hashed and verified like a fresh download.
		val sha = if (kept.exists()) sha256(kept) else download(release.url, kept)
		if (sha == null) return

		val staged = archiveInfo(kept)
		// When the installed package cannot be read, nothing is decided: the file stays on disk
		// and is hashed again on the next check.
		val verdict = SelfUpdate.verify(release, sha, facts(staged), facts(installedInfo()) ?: return)
		if (verdict is SelfUpdate.Verdict.Refuse) {
			Diag.w(TAG, "refused ${release.versionCode}: ${verdict.why.name}")
			kept.delete()

			// Only the verdicts that can never change are held against the
			// build.
			if (SelfUpdate.neverRetry(verdict.why)) host.refusedSha = release.sha256
			return
		}

		Diag.i(TAG, "${release.versionCode} downloaded and verified")
		// An unreadable archive gives a targetSdk of 0.
		ready = Ready(release, kept, staged?.applicationInfo?.targetSdkVersion ?: 0)
		decide(fromTap = false)
	}

	private fun mode(staged: Ready) = SelfUpdate.installMode(
		sdk = Build.VERSION.SDK_INT,
		targetSdk = staged.targetSdk,
		ownPackage = app.packageName,
		installerOfRecord = SelfUpdates.installerOfRecord(app),
		updateOwner = SelfUpdates.updateOwner(app),
		holdsSilentPermission = SelfUpdates.holds(app, Manifest.permission.UPDATE_PACKAGES_WITHOUT_USER_ACTION),
		unknownSourcesAllowed = app.packageManager.canRequestPackageInstalls(),
	)

	/**
	 * Installs the staged APK now, or waits for a quiet moment or a tap.
	 */
	@Synchronized
	private fun decide(fromTap: Boolean) {
		val staged = ready ?: return
		if (installing) return
		val mode = mode(staged)

		if (SelfUpdate.installNow(mode, host.quiet(), fromTap)) install(staged)
		else host.setWaitingForTap(mode == SelfUpdate.InstallMode.NeedsTap)
	}

	/** Installs silently when nobody is using the app. */
	override fun quietMoment() {
		// A confirmation waiting for a tap is not answered here.
		val staged = ready ?: return
		if (confirm == null && mode(staged) == SelfUpdate.InstallMode.Silent) decide(false)
	}

	/** The tap that releases everything we were waiting for. */
	override fun tapped(activity: Activity) {
		// A pending install confirmation comes first.
		confirm?.let {
			// This is cleared before starting, so a failed start is not retried with this intent.
			// The next tap goes on to decide() instead.
			confirm = null
			try { activity.startActivity(it) } catch (t: Throwable) {
				Diag.w(TAG, "Install question", t)
			}
			return
		}

		// check() and decide() are both synchronized, so this does not overlap a check already
		// running.
		host.launch {
			// Nothing staged yet, so look for a release first.
			if (ready == null) check()
			decide(fromTap = true)
		}
	}

	private fun install(staged: Ready) {
		// This is set before the session exists and cleared on failure here or in installed().
		// While it is set, decide() does nothing.
		installing = true
		host.setWaitingForTap(false)
		var open: Int? = null
		try {
			val packages = app.packageManager.packageInstaller
			val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
				setAppPackageName(app.packageName)
				setSize(staged.file.length())
				// Ask to install without confirmation where the platform allows it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
				}
			}
			val id = packages.createSession(params)
			open = id
			packages.openSession(id).use { session ->
				session.openWrite("relay.apk", 0, staged.file.length()).use { out ->
					staged.file.inputStream().use { it.copyTo(out) }
					// The bytes are flushed to disk before the session is committed.
					session.fsync(out)
				}
				// The session id is the request code, so FLAG_UPDATE_CURRENT never rewrites
				// another session's pending intent. From S on it must be mutable, because the
				// installer adds the status extras to it.
				val done = PendingIntent.getBroadcast(
					app, id,
					Intent(app, ApkInstallReceiver::class.java),
					PendingIntent.FLAG_UPDATE_CURRENT or
						(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
				)
				Diag.i(TAG, "installing ${staged.release.versionCode}")
				session.commit(done.intentSender)
				open = null
			}
		} catch (error: Exception) {
			// A session that was never committed is given up, so it does not linger.
			open?.let { id ->
				try { app.packageManager.packageInstaller.abandonSession(id) } catch (t: Throwable) {
					Diag.w(TAG, "abandon", t)
				}
			}
			// Clearing the flag lets a later decide() try again with the same staged file.
			installing = false
			Diag.w(TAG, "install", error)
		}
	}

	/** Where the OS reports the install ended. */
	fun installed(status: Int, question: Intent?, message: String?) {
		installing = false
		when (status) {
			PackageInstaller.STATUS_SUCCESS -> {
				// The staged copy is no longer needed.
				forget()
			}
			PackageInstaller.STATUS_PENDING_USER_ACTION -> {
				val activity = Telemetry.activity
				// The question is shown at once only while an activity is in the foreground.
				// Otherwise it waits in `confirm` for a tap.
				if (question != null && activity != null && Telemetry.isForeground()) {
					try { activity.startActivity(question) } catch (t: Throwable) {
						Diag.w(TAG, "Install question", t)
					}
				} else {
					confirm = question
					host.setWaitingForTap(true)
				}
			}
			PackageInstaller.STATUS_FAILURE_ABORTED -> {
				Diag.i(TAG, "install cancelled")
				host.dismiss()
				// The copy is still good; the user said no, so a tap asks again.
				host.setWaitingForTap(true)
			}
			else -> {
				Diag.w(TAG, "install failed ($status): $message")
				// Start over from a fresh download.
				forget()
			}
		}
	}

	/** True unless the active network is known to be unmetered. */
	private fun metered(): Boolean {
		val manager = app.getSystemService(ConnectivityManager::class.java) ?: return true
		val network = manager.activeNetwork ?: return true
		val caps = manager.getNetworkCapabilities(network) ?: return true
		// A network without NOT_METERED counts as metered.
		return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
	}

	/** The release list, or null when it could not be read or is too large. */
	private fun fetch(url: String): String? = try {
		val connection = URL(glass.relay.bridge.link.ServiceHosts.at(url)).openConnection() as HttpURLConnection
		connection.connectTimeout = 15_000
		connection.readTimeout = 15_000
		connection.setRequestProperty("Accept", "application/json")
		try {
			// Any status other than 200, or a body over 262,144 bytes, gives null. The caller
			// treats null as no answer and keeps what is staged. The whole body is read before its
			// size is checked.
			if (connection.responseCode != HttpURLConnection.HTTP_OK) null
			else connection.inputStream.use { input ->
				input.readBytes().takeIf { it.size <= 256 * 1024 }?.let { String(it, Charsets.UTF_8) }
			}
		} finally {
			connection.disconnect()
		}
	} catch (e: Throwable) {
		unreached("downloads.json", e)
		null
	}

	/**
	 * Logs a failed fetch, quietly when Android kept the app off the network.
	 */
	private fun unreached(what: String, error: Throwable) {
		val manager = app.getSystemService(ConnectivityManager::class.java)
		// Only an IOException can count as Android keeping the app offline. Any other error is
		// always logged.
		if (manager != null && error is IOException &&
			!SelfUpdate.unreachedIsFault(
				Telemetry.isForeground(),
				manager.activeNetwork != null,
				manager.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED,
			)) {
			// Not a fault: Android kept the app off the network.
			Diag.state(TAG, "$what: Android kept Relay off the network (${error.javaClass.simpleName}); the next look tries again")
			return
		}
		Diag.i(TAG, "$what: ${error.message}")
	}

	/** Downloads to [file] and returns its SHA-256, or null. */
	private fun download(url: String, file: File): String? {
		// A separate file, so a broken download never takes the final name.
		val part = File(file.parentFile, file.name + ".part")
		return try {
			val connection = URL(glass.relay.bridge.link.ServiceHosts.at(url)).openConnection() as HttpURLConnection
			try {
				connection.connectTimeout = 15_000
				connection.readTimeout = 30_000
				// HttpURLConnection does not follow redirects that switch between http and https.
				// Such a redirect fails the status check.
				connection.instanceFollowRedirects = true
				check(connection.responseCode == HttpURLConnection.HTTP_OK) { "HTTP ${connection.responseCode}" }

				// Hash while writing, in one pass.
				val digest = MessageDigest.getInstance("SHA-256")
				connection.inputStream.use { input ->
					part.outputStream().use { out ->
						val buffer = ByteArray(64 * 1024)
						var seen = 0L
						while (true) {
							val read = input.read(buffer)
							if (read < 0) break
							seen += read
							// Refuse anything larger than any real APK.
							check(seen <= 400L shl 20) { "larger than any Relay APK" }
							digest.update(buffer, 0, read)
							out.write(buffer, 0, read)
						}
					}
				}
				// This is reached only when no copy with the final name existed, since an existing
				// copy is hashed instead.
				check(part.renameTo(file)) { "could not keep the download" }
				digest.digest().hex()
			} finally {
				connection.disconnect()
			}
		} catch (e: Throwable) {
			part.delete()
			unreached("download", e)
			null
		}
	}

	/** What this file claims, read without installing it. */
	private fun archiveInfo(file: File): PackageInfo? = try {
		// On 28 and later both flags are requested, so facts() can fall back to `signatures` if
		// signingInfo comes back null.
		val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES
			else PackageManager.GET_SIGNATURES
		@Suppress("DEPRECATION")
		app.packageManager.getPackageArchiveInfo(file.path, flags)
	} catch (t: Throwable) { null }

	private fun installedInfo(): PackageInfo? = try {
		val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
			else PackageManager.GET_SIGNATURES
		@Suppress("DEPRECATION")
		app.packageManager.getPackageInfo(app.packageName, flags)
	} catch (t: Throwable) { null }

	private fun facts(info: PackageInfo?): SelfUpdate.PackageFacts? {
		info ?: return null

		val signed = run {
			val signing: SigningInfo? = if (Build.VERSION.SDK_INT >= 28) info.signingInfo else null
			// Without signing info, fall back to the older `signatures` field.
			if (signing == null) @Suppress("DEPRECATION") info.signatures?.toList()
			// With several signers, all of them count.
			else if (signing.hasMultipleSigners()) signing.apkContentsSigners?.toList()
			// The history runs oldest first, so its last entry is the current
			// certificate.
			else signing.signingCertificateHistory?.lastOrNull()?.let(::listOf)
		} ?: emptyList()

		// On 28 and later the full long version code is used.
		val code = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
			else @Suppress("DEPRECATION") info.versionCode.toLong()
		return SelfUpdate.PackageFacts(
			packageName = info.packageName ?: return null,
			versionCode = code,
			signers = signed.map { MessageDigest.getInstance("SHA-256").digest(it.toByteArray()).hex() }.toSet(),
		)
	}

	private fun sha256(file: File): String? = try {
		val digest = MessageDigest.getInstance("SHA-256")
		file.inputStream().use { input ->
			val buffer = ByteArray(64 * 1024)
			while (true) {
				val read = input.read(buffer)
				if (read < 0) break
				digest.update(buffer, 0, read)
			}
		}
		digest.digest().hex()
	} catch (t: Throwable) { null }

	override fun attach(activity: ComponentActivity) = Unit

	companion object {
		// Where the list of releases lives.
		private const val RELEASES_URL = "https://updates.example/downloads.json"

		@Volatile var current: ApkChannel? = null
			private set

		private const val TAG = "RelayUpdate"
	}
}
