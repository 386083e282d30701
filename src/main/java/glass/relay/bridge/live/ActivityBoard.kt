/*
 * Tracks up to CAPACITY live job cards from incoming ActivityUpdate values and returns Effect
 * lists telling the caller what changed. apply(update) handles single updates; the snapshot
 * overload replays each entry through it and, unless truncated, drops cards absent from the
 * snapshot as Orphan. Any job that finishes, yields or is orphaned goes into a bounded closed
 * list, so its later updates are ignored until clear() resets both.
 */
package glass.relay.bridge.live

import kotlin.collections.ArrayDeque

class ActivityBoard {
  private data class Card(var update: ActivityUpdate, val startedAtMs: Long)

  sealed class Effect {
    abstract val update: ActivityUpdate
    data class Start(override val update: ActivityUpdate) : Effect()
    data class Update(override val update: ActivityUpdate) : Effect()
    data class Finish(override val update: ActivityUpdate) : Effect()
    data class Yield(override val update: ActivityUpdate) : Effect()
    data class Orphan(override val update: ActivityUpdate) : Effect()
  }

  private val cards = mutableListOf<Card>()

  // Recently closed jobs; later updates for them are ignored.
  private val closed = ArrayDeque<String>()

  val live: List<ActivityUpdate>
    get() = cards.sortedByDescending { it.startedAtMs }.map { it.update }

  val count: Int
    get() = cards.size

  fun card(job: String): ActivityUpdate? = cards.firstOrNull { it.update.job == job }?.update

  fun apply(update: ActivityUpdate): List<Effect> {
    if (update.job in closed) return emptyList()

    val i = cards.indexOfFirst { it.update.job == update.job }
    if (i >= 0) {
      val card = cards[i]
      // Older updates are dropped; an equal timestamp with different content still passes.
      if (update.updatedAtMs < card.update.updatedAtMs) return emptyList()
      if (update == card.update) return emptyList()
      if (update.isTerminal) {
        cards.removeAt(i)
        close(update.job)
        return listOf(Effect.Finish(update))
      }
      card.update = update
      return listOf(Effect.Update(update))
    }

    // A terminal update for an unseen job only marks it closed, so no card or effect appears.
    if (update.isTerminal) {
      close(update.job)
      return emptyList()
    }

    val out = mutableListOf<Effect>()
    // Any Yield precedes Start in the returned list.
    makeRoom()?.let(out::add)
    cards += Card(update, startedAtMs = update.updatedAtMs)
    out += Effect.Start(update)
    return out
  }

  fun adopt(update: ActivityUpdate): List<Effect> {
    if (update.job in closed) return emptyList()
    if (cards.any { it.update.job == update.job }) return emptyList()
    if (update.isTerminal) {
      close(update.job)
      return emptyList()
    }
    // Unlike apply, inserts silently: only a displaced card's Yield is reported, never Start.
    val yieldedToMakeRoom = listOfNotNull(makeRoom())
    cards += Card(update, startedAtMs = update.updatedAtMs)
    return yieldedToMakeRoom
  }

  fun apply(snapshot: List<ActivityUpdate>, truncated: Boolean = false): List<Effect> {
    val out = mutableListOf<Effect>()
    for (update in snapshot) out += apply(update)
    if (!truncated) {
      val live = snapshot.map { it.job }.toSet()
      // Iterates a copy because removing from cards inside the loop would otherwise disturb
      // iteration.
      for (update in cards.map { it.update }) {
        if (update.job !in live) {
          cards.removeAll { it.update.job == update.job }
          close(update.job)
          out += Effect.Orphan(update)
        }
      }
    }
    return out
  }

  fun clear() {
    cards.clear()
    closed.clear()
  }

  private fun makeRoom(): Effect? {
    if (cards.size < CAPACITY) return null
    // With cards started at 100 and 200, the one at 100 is evicted.
    val oldest = cards.minByOrNull { it.startedAtMs } ?: return null
    cards.remove(oldest)
    close(oldest.update.job)
    return Effect.Yield(oldest.update)
  }

  private fun close(job: String) {
    closed += job
    // Only the last 32 closed jobs are remembered; an older one can start again.
    while (closed.size > CLOSED_MEMORY) closed.removeFirst()
  }

  companion object {
    const val CAPACITY = 2
    private const val CLOSED_MEMORY = 32
  }
}
