package glass.relay.app.ui

import glass.relay.bridge.life.ProjectMember

/** The content type a member row gets when none is given: none. */
private fun KeyNull(item: ProjectMember): Nothing?
= null
