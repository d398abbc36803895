// Stand-in for IntelliJ IDEA's JCEF browser: JBCefJSQuery, a JavaScript-to-Java channel over a WebView bridge object.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Function

class JBCefJSQuery private constructor(private val browser: JBCefBrowser) : Disposable {
    class Response

    /** The object the page calls; held here strongly because WebView keeps window members weakly. */
    inner class Bridge {
        fun send(s: String?) {
            val msg = s ?: return
            pool.execute {
                for (h in handlers) try { val r: Response? = h.apply(msg) } catch (ex: Exception) { ex.printStackTrace() }
            }
        }
    }

    internal val name = "__cefq" + ids.incrementAndGet()
    internal val bridge = Bridge()
    private val handlers = CopyOnWriteArrayList<Function<in String, out Response?>>()
    private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "jcef-query").apply { isDaemon = true } }

    /** JavaScript that hands the string value of the expression [queryResult] to this query's handlers. */
    fun inject(queryResult: String?): String =
        "(function(v){v=String(v);var b=window.$name;if(b)b.send(v);else(window.${name}p=window.${name}p||[]).push(v);})($queryResult);"

    fun addHandler(handler: Function<in String, out Response?>) { handlers += handler }

    override fun dispose() {
        handlers.clear(); pool.shutdown()
        synchronized(browser.queries) { browser.queries.remove(this) }
    }

    companion object {
        private val ids = AtomicInteger()

        @JvmStatic
        fun create(browser: JBCefBrowser): JBCefJSQuery =
            JBCefJSQuery(browser).also { synchronized(browser.queries) { browser.queries += it } }
    }
}
