package glass.relay.bridge.account

import java.io.File

/**
 * An [AccountSessionStore] kept in one file in the app's own storage. A save writes beside the
 * file and moves it into place, so a crash leaves the old session or the new one.
 */
class FileAccountSessionStore(private val file: File) : AccountSessionStore {

    private val lock = Any()

    override fun loadSession(): AccountSession? = synchronized(lock) {
        val text = try {
            if (!file.isFile) return null
            file.readText()
        } catch (e: Exception) {
            return null
        }
        AccountSession.fromJson(text)
    }

    override fun save(session: AccountSession): AccountWrite = synchronized(lock) {
        val part = File(file.path + ".part")
        try {
            file.parentFile?.mkdirs()
            part.writeText(session.toJson())
            if (!part.renameTo(file)) {
                part.delete()
                return AccountWrite.Refused("could not move the session into place")
            }
            AccountWrite.Kept
        } catch (e: Exception) {
            part.delete()
            AccountWrite.Refused(e.javaClass.simpleName)
        }
    }

    override fun clearSession() {
        synchronized(lock) { file.delete() }
    }
}
