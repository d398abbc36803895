// Stand-in for IntelliJ IDEA: com.intellij.openapi.application (Application, ApplicationManager, ReadAction, PathManager).
package com.intellij.openapi.application

import com.intellij.openapi.components.StateStore
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.util.ThrowableRunnable
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import javax.swing.SwingUtilities

interface Application {
    fun invokeLater(runnable: Runnable)
    fun invokeAndWait(runnable: Runnable)
    fun executeOnPooledThread(action: Runnable): Future<*>
    fun <T> getService(serviceClass: Class<T>): T
}

private class ApplicationImpl : Application {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    override fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

    override fun invokeAndWait(runnable: Runnable) = onEdt { runnable.run() }

    override fun executeOnPooledThread(action: Runnable): Future<*> = ApplicationManager.pool.submit(action)

    /** Services are made once, on first request; a persistent one gets its saved state loaded. */
    @Suppress("UNCHECKED_CAST")
    override fun <T> getService(serviceClass: Class<T>): T {
        services[serviceClass]?.let { return it as T }
        synchronized(services) {
            return services.getOrPut(serviceClass) {
                val ctor = serviceClass.getDeclaredConstructor().apply { isAccessible = true }
                ctor.newInstance().also { StateStore.load(it as Any) }
            } as T
        }
    }

    fun saveAll() = services.values.forEach { StateStore.save(it) }
}

/** Runs [f] on the Swing thread, waiting for it (at once when already there); its failure is rethrown here. */
internal fun <T> onEdt(f: () -> T): T {
    if (SwingUtilities.isEventDispatchThread()) return f()
    var r: Result<T>? = null
    SwingUtilities.invokeAndWait { r = runCatching(f) }
    return r!!.getOrThrow()
}

object ApplicationManager {
    internal val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }
    private val app = ApplicationImpl()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { saveSettings() })
    }

    @JvmStatic
    fun getApplication(): Application = app

    /** Writes every persistent service's state (the host calls it after settings change; also on exit). */
    internal fun saveSettings() = try { app.saveAll() } catch (e: Exception) { System.err.println("settings not saved: $e") }
}

object ReadAction {
    @JvmStatic
    fun <T, E : Throwable> compute(action: ThrowableComputable<T, E>): T = action.compute()

    @JvmStatic
    fun <E : Throwable> run(action: ThrowableRunnable<E>) = action.run()
}

object PathManager {
    /** idea.config.path if set, else ~/.ide-standin/config; made on first use. */
    @JvmStatic
    fun getConfigPath(): String {
        val dir = File(System.getProperty("idea.config.path") ?: (System.getProperty("user.home") + "/.ide-standin/config"))
        dir.mkdirs()
        return dir.path
    }
}
