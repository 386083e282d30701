package glass.relay.app.ui

import glass.relay.bridge.people.PipelineSums

/** LazyColumn item content type: none, for every stage column. */
internal val PipelineItemsKeyDefault: (PipelineSums.Column) -> Any? = { null }
