/*
 * Keeps an install UUID and a session line holding the sid and background time in files under
 * root. Construction loads or creates the install id; if that fails the state is Unreadable and
 * the lifecycle methods do nothing until retry or startNewEpoch succeeds. A foreground marker
 * exists only while active, so finding it at launch reports the prior exit as Unknown. Mutable
 * fields are guarded by lock.
 */
package glass.relay.bridge.diagnostics

import java.io.File
import java.util.Locale
import java.util.UUID

class TelemetryIdentity(
    val root: File,
    private val disk: TelemetryDisk,
    private val makeUuid: () -> String = { UUID.randomUUID().toString().lowercase(Locale.ROOT) },
) {
    // A fresh UUID per instance that is never persisted.
    val launch: String = makeUuid()

    private val lock = Any()
    private var state: State = State.Unreadable
    // In-memory only, so the first nextSeq of each instance returns 1.
    private var seq: Long = 0
    // Replaced by the stored sid only when the state is Ready and the session file parses.
    private var currentSid: String = makeUuid()
    private var backgroundAt: Long? = null
    // Stored session saved just before a foreground launch mints a new sid, so
    // launchTurnedOutBackground can restore it.
    private var keptBeforeMint: Session? = null

    sealed class State {
        data class Ready(val install: String) : State()

        data object Unreadable : State()
    }

    init {
        state = load()
        if (state is State.Ready) {
            val session = readSession()
            if (session != null) {
                currentSid = session.sid
                backgroundAt = session.backgroundAt
            }
        }
    }

    val current: State
        get() {
            synchronized(lock) {
                return state
            }
        }

    val install: String?
        get() = (current as? State.Ready)?.install

    val sid: String
        get() {
            synchronized(lock) {
                return currentSid
            }
        }

    fun nextSeq(): Long {
        synchronized(lock) {
            seq += 1
            return seq
        }
    }

    // On recovery it also adopts the persisted session, so the same sid resumes.
    fun retry(): Boolean {
        if (current is State.Ready) return true
        val loaded = load()
        synchronized(lock) { state = loaded }
        if (loaded is State.Ready) {
            readSession()?.let { session ->
                synchronized(lock) {
                    currentSid = session.sid
                    backgroundAt = session.backgroundAt
                }
            }
            return true
        }
        return false
    }

    // Consumes the marker to judge the prior exit. A background launch keeps the sid and writes
    // only when the stored session has no background time; a foreground launch keeps the stored
    // session aside and mints a new sid.
    fun beginLaunch(
        inBackground: Boolean,
        nowMs: Long,
    ): AppEventPriorExit {
        if (current !is State.Ready) return AppEventPriorExit.Unknown
        val marker = File(root, FOREGROUND_FILE)
        val priorExit: AppEventPriorExit =
            if (disk.exists(marker)) {
                disk.remove(marker)
                AppEventPriorExit.Unknown
            } else {
                AppEventPriorExit.Clean
            }
        if (inBackground) {
            val shouldPersist =
                synchronized(lock) {
                    val session = readSessionLocked()
                    if (session?.backgroundAt == null) backgroundAt = nowMs
                    session == null || session.backgroundAt == null
                }
            if (shouldPersist) writeSession()
            return priorExit
        }
        synchronized(lock) {
            keptBeforeMint = readSessionLocked()
            currentSid = makeUuid()
            backgroundAt = null
        }
        writeSession()
        return priorExit
    }

    // Restores the kept sid and its background time, defaulting to nowMs; with nothing kept, only
    // the background time is set. Clearing keptBeforeMint makes a repeat call just refresh that
    // time.
    fun launchTurnedOutBackground(nowMs: Long) {
        if (current !is State.Ready) return
        synchronized(lock) {
            val kept = keptBeforeMint
            if (kept != null) {
                currentSid = kept.sid
                backgroundAt = kept.backgroundAt ?: nowMs
            } else {
                backgroundAt = nowMs
            }
            keptBeforeMint = null
        }
        writeSession()
    }

    // true means a new session was started because the app stayed in the background past the rollover.
    fun didBecomeActive(nowMs: Long): Boolean {
        if (current !is State.Ready) return false
        val marker = File(root, FOREGROUND_FILE)
        // Recreating the marker lets a crash while active show up as Unknown at the next launch; a
        // failed write is ignored.
        if (!disk.exists(marker)) runCatching { disk.replace(marker, ByteArray(0)) }
        var repeatedOnResume = false
        val resumedFrom =
            synchronized(lock) {
                val value = backgroundAt
                backgroundAt = null
                // Example: background at 1,000,000 and resume at 2,800,000 is exactly 1,800,000
                // ms, so a new sid is minted; 1,799,999 keeps the old one.
                if (value != null && nowMs - value >= SESSION_ROLLOVER_MS) {
                    currentSid = makeUuid()
                    repeatedOnResume = true
                }
                value
            }
        // A resume with no background time leaves the session file untouched.
        if (resumedFrom != null) writeSession()
        return repeatedOnResume
    }

    fun didEnterBackground(nowMs: Long) {
        if (current !is State.Ready) return
        val marker = File(root, FOREGROUND_FILE)
        // Removing the marker first makes death while backgrounded count as a clean exit.
        disk.remove(marker)
        synchronized(lock) {
            backgroundAt = nowMs
        }
        writeSession()
    }

    // Overwrites the install id whatever the current state; on write failure it drops to
    // Unreadable and returns null. backgroundAt is kept.
    fun startNewEpoch(): String? {
        val uuid = makeUuid()
        val result =
            runCatching {
                disk.replace(File(root, INSTALL_FILE), "$uuid\n".toByteArray(Charsets.UTF_8))
            }
        if (result.isFailure) {
            synchronized(lock) { state = State.Unreadable }
            return null
        }
        synchronized(lock) {
            state = State.Ready(uuid)
            // New epoch has no session continuity.
            currentSid = makeUuid()
        }
        writeSession()
        return uuid
    }

    // A missing or non-UUID install file is replaced by a new UUID, but one that exists and cannot
    // be read yields Unreadable without being overwritten.
    private fun load(): State {
        runCatching { disk.makeDirectory(root) }
        val file = File(root, INSTALL_FILE)
        if (disk.exists(file)) {
            val contents = runCatching { disk.read(file) }.getOrNull() ?: return State.Unreadable
            val stored = contents.decodeToString().trim()
            if (AppEventRules.isUUID(stored)) return State.Ready(stored)
        }
        val uuid = makeUuid()
        val write = runCatching { disk.replace(file, "$uuid\n".toByteArray(Charsets.UTF_8)) }
        return if (write.isFailure) State.Unreadable else State.Ready(uuid)
    }

    private data class Session(val sid: String, val backgroundAt: Long?)

    private fun readSession(): Session? {
        synchronized(lock) {
            return readSessionLocked()
        }
    }

    // Parses "<sid> <time>"; a missing file or non-UUID sid gives null, and a non-numeric second
    // token such as "-" gives no background time.
    private fun readSessionLocked(): Session? {
        val contents = runCatching { disk.read(File(root, SESSION_FILE)) }.getOrNull() ?: return null
        val parts =
            contents.decodeToString().trim().split(' ').filter { it.isNotEmpty() }
        val sid = parts.firstOrNull() ?: return null
        if (!AppEventRules.isUUID(sid)) return null
        val background = parts.getOrNull(1)?.toLongOrNull()
        return Session(sid, background)
    }

    // Fields are snapshotted under the lock and written outside it, with a null time written as
    // "-"; write failures are ignored.
    private fun writeSession() {
        val (sid, background) =
            synchronized(lock) {
                Pair(currentSid, backgroundAt)
            }
        val line = "$sid ${background?.toString() ?: "-"}\n"
        runCatching {
            disk.replace(File(root, SESSION_FILE), line.toByteArray(Charsets.UTF_8))
        }
    }

    companion object {
        const val INSTALL_FILE: String = "install"
        const val SESSION_FILE: String = "session"
        const val FOREGROUND_FILE: String = "foreground"
        const val SESSION_ROLLOVER_MS: Long = 30 * 60 * 1000
    }
}
