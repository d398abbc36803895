// Stand-in for IntelliJ IDEA: com.intellij.util.concurrency.AppExecutorUtil.
package com.intellij.util.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object AppExecutorUtil {
    /**
     * Two threads run all scheduled tasks here, while IntelliJ's shared scheduled service is
     * unbounded.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newScheduledThreadPool(2) { r -> Thread(r, "app-scheduled").apply { isDaemon = true } }

    @JvmStatic
    fun getAppScheduledExecutorService(): ScheduledExecutorService = scheduler
}
