package glass.relay.app.telemetry

/**
 * The traversal key that lets a nested [SteerMarkNode] find its nearest enclosing [SteerMarkNode] by
 * walking the modifier-node tree. [SteerMarkNode.traverseKey] returns this object.
 */
internal object SteerMarkKey
