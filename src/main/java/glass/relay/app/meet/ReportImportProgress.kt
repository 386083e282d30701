package glass.relay.app.meet

/**
 * Passes both counts through unchanged, with no ratio or bounds check here.
 */
fun FirstConversationModel.reportImportProgress(delivered: Long, total: Long) {
        import { mci -> mci.progressed(delivered, total) }
    }
