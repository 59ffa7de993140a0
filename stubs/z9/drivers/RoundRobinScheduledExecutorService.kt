// Stand-in for the host's RoundRobinScheduledExecutorService: n single-thread schedulers in a thread group, tasks handed round-robin.
package z9.drivers

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class RoundRobinScheduledExecutorService(threadGroup: ThreadGroup, name: String, numThreads: Int) {
    private val threads = mutableListOf<Thread>()
    private val next = AtomicInteger()
    // Each scheduler's thread is started at once, so that allThreads shows it before any task is handed over.
    private val executors: List<ScheduledThreadPoolExecutor> = (0 until numThreads).map { i ->
        ScheduledThreadPoolExecutor(1) { r ->
            Thread(threadGroup, r, "$name-$i").also { t ->
                t.isDaemon = true
                synchronized(threads) { threads.add(t) }
            }
        }.also { it.prestartAllCoreThreads() }
    }

    val allThreads: List<Thread>
        get() = synchronized(threads) { threads.toList() }

    val isShutdown: Boolean
        get() = executors.any { it.isShutdown }

    fun scheduleWithFixedDelay(task: Runnable, initialDelayMs: Long, delayMs: Long): ScheduledFuture<*> =
        executors[Math.floorMod(next.getAndIncrement(), executors.size)]
            .scheduleWithFixedDelay(task, initialDelayMs, delayMs, TimeUnit.MILLISECONDS)

    fun shutdownNow() {
        executors.forEach { it.shutdownNow() }
    }

    fun join(millis: Int) {
        val deadline = System.currentTimeMillis() + millis
        for (e in executors) {
            e.awaitTermination(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
        }
    }
}
