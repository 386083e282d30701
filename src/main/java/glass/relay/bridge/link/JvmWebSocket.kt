package glass.relay.bridge.link

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Build the dedicated WRITE executor: a single serial daemon thread that exits
 * when idle, so it never keeps a process alive that would otherwise quit.
 */
internal fun wireWriter(): ExecutorService {
    // A maximum of one thread with an unbounded queue runs writes strictly in submission order,
    // and a submit is never rejected for capacity.
    val executor = ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { runnable -> Thread(runnable, "relay-ws-write").apply { isDaemon = true } },
    )
    // Without this the core thread never times out, so the 30-second idle limit would not apply.
    executor.allowCoreThreadTimeOut(true)
    return executor
}
