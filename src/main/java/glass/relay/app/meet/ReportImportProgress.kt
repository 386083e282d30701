/*
 * Passes delivered and total unchanged to progressed through import_'s mci argument.
 */
package glass.relay.app.meet

fun FirstConversationModel.reportImportProgress(delivered: Long, total: Long) {
        import_ { mci -> mci.progressed(delivered, total) }
    }
