/*
 * Builds a click action that reports one project's id to onOpen.
 */
package glass.relay.app.ui

import glass.relay.bridge.life.Project

private fun ProjectOpenAction(onOpen: (Long) -> Unit, project: Project): () -> Unit =
    open@{ onOpen(project.id) }
