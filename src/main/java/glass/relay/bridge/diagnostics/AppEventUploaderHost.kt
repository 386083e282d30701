package glass.relay.bridge.diagnostics

/**
 * The callbacks [AppEventUploader] makes into its host. Some members have defaults so a host overrides only what it
 * needs.
 */
interface AppEventUploaderHost {
    fun uploaderDropped(reason: AppEventDropReason, count: Int)

    fun uploaderLinkSent()

    fun uploaderSaw(auth: AppEventAuth)

    fun uploaderServerSaidOff(retryMs: Long)

    fun uploaderPendingLink(): String?

    fun uploaderCurrentInstall(): String?

    /**
     * Members with a body, like this one, are optional; every other member must be implemented by
     * the host.
     */
    fun uploaderServerVersion(v: Int) {}

    fun uploaderAccount(install: String): String?

    // By default a refusal is reported as events dropped with reason Rejected.
    fun uploaderRefused(why: String?, kind: String?, count: Int) = uploaderDropped(AppEventDropReason.Rejected, count)

    /**
     * Also a no-op unless overridden.
     */
    fun uploaderShots(on: Boolean) {}

    // Defaulted to a no-op.
    fun uploaderRecovered(kind: String, failures: Int, sinceOkMs: Long) {}

    fun uploaderServerAnswered()
}
