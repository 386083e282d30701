package glass.relay.bridge.diagnostics

/**
 * Отслеживает значение на экране и выдаёт его только после того, как оно продержалось
 * [ViewTrails.HOLD_MS], — и тогда один раз. Повтор уже ожидающего значения ничего не меняет:
 * [saw] возвращает false.
 */
class ViewTrail<T : Any> {
    /** Последнее ЗАПИСАННОЕ значение. */
    var said: T? = null
        private set
    private var waiting: Waiting<T>? = null

    /**
     * Новый кадр. Возвращает true, только когда для значения начинается новое ожидание.
     */
    fun saw(value: T, atMs: Long): Boolean {
        val waiter = waiting
        // Repeating the pending value keeps its original start time, so steady frames do not
        // restart the hold.
        if (waiter?.value == value) return false                    // это значение уже ждёт
        // Returning to the last recorded value cancels a pending change, so a brief flicker is
        // never recorded.
        if (value == said) { waiting = null; return false }         // вернулись к записанному — ожидание снято
        waiting = Waiting(value, atMs)
        return true
    }

    /** Пульс: окно созрело — записать значение. Возвращает его ровно раз, потом null. */
    fun due(atMs: Long): T? {
        val waiter = waiting ?: return null
        // With HOLD_MS at 250, a value seen at 1000 is returned by due(1250) but not by due(1249).
        if (atMs - waiter.sinceMs < ViewTrails.HOLD_MS) return null
        waiting = null
        said = waiter.value
        return waiter.value
    }

    /** Принудительно записать и вернуть то, что ещё ждало. */
    fun flush(): T? {
        val waiter = waiting ?: return null
        waiting = null
        said = waiter.value
        return waiter.value
    }

    /** Сбросить записанное и ожидающее значения. */
    fun reset() { said = null; waiting = null }

    private class Waiting<T : Any>(val value: T, val sinceMs: Long)
}
