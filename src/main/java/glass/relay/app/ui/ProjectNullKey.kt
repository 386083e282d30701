package glass.relay.app.ui

import glass.relay.bridge.life.Project

/** The content type a project row gets when none is given: none. */
private fun KeyNull(item: Project): Nothing?
= null
