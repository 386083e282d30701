/*
 * Opens a worker card's job by passing its rowID to onOpenJob when invoked.
 */
package glass.relay.app.ui

import glass.relay.bridge.jobs.WorkerCard

internal class WorkerOpen(
	private val onOpenJob: (String) -> Unit,
	private val card: WorkerCard,
) :
	() -> Unit
{
	override operator fun invoke()
	{
		onOpenJob.invoke(card.rowID)
	}
}
