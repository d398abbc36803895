// Stand-in for IntelliJ IDEA: com.intellij.openapi.progress (ProgressManager, Task, ProgressIndicator).
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

interface ProgressIndicator {
    var isIndeterminate: Boolean
}

abstract class Task {
    abstract fun run(indicator: ProgressIndicator)
    internal abstract val title: String

    /**
     * The project and canBeCancelled are ignored, and the indicator offers no way to cancel,
     * unlike IntelliJ's background tasks.
     */
    abstract class Backgroundable(project: Project?, override val title: String, canBeCancelled: Boolean) : Task()
}

/** Runs a task on a pooled thread; the running tasks' titles are kept for the host's status bar. */
abstract class ProgressManager {
    abstract fun run(task: Task)

    companion object {
        internal val running = CopyOnWriteArrayList<String>()
        internal val listeners = CopyOnWriteArrayList<() -> Unit>()

        private val instance = object : ProgressManager() {
            override fun run(task: Task) {
                val ind = object : ProgressIndicator { @Volatile override var isIndeterminate = false }
                running += task.title
                listeners.forEach { it() }
                ApplicationManager.getApplication().executeOnPooledThread {
                    // A failure is only printed; IntelliJ would pass it to the task's onThrowable.
                    try { task.run(ind) } catch (t: Throwable) { System.err.println("task '${task.title}' failed: $t") }
                    finally { running -= task.title; listeners.forEach { it() } }
                }
            }
        }

        @JvmStatic
        fun getInstance(): ProgressManager = instance
    }
}
