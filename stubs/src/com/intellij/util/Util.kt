// Stand-in for IntelliJ IDEA: com.intellij.util (Alarm, Consumer, ThrowableRunnable).
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

fun interface Consumer<T> {
    fun consume(t: T)
}

fun interface ThrowableRunnable<T : Throwable> {
    fun run()
}

/** Runs requests after a delay on a pooled thread (the only ThreadToUse the plug-in asks for); cancelAllRequests drops
 *  the pending ones, so repeated add+cancel debounces. */
class Alarm(threadToUse: ThreadToUse, parentDisposable: Disposable?) {
    enum class ThreadToUse { POOLED_THREAD }

    private val pending = ArrayList<ScheduledFuture<*>>()
    private var disposed = false

    init {
        if (parentDisposable != null) Disposer.register(parentDisposable, object : Disposable {
            override fun dispose() { disposed = true; cancelAllRequests() }
        })
    }

    fun addRequest(request: Runnable, delayMillis: Int) {
        synchronized(pending) {
            if (disposed) return
            pending.removeAll { it.isDone }
            pending += AppExecutorUtil.getAppScheduledExecutorService().schedule(request, delayMillis.toLong(), TimeUnit.MILLISECONDS)
        }
    }

    fun cancelAllRequests(): Int = synchronized(pending) {
        val n = pending.count { it.cancel(false) }
        pending.clear()
        n
    }
}
