// Stand-in for IntelliJ IDEA's JCEF browser: a JavaFX WebView inside a JFXPanel.
package com.intellij.ui.jcef

import com.intellij.openapi.Disposable
import javafx.application.Platform
import javafx.concurrent.Worker
import javafx.embed.swing.JFXPanel
import javafx.scene.Scene
import javafx.scene.web.WebEngine
import javafx.scene.web.WebView
import netscape.javascript.JSObject
import org.cef.browser.CefBrowser
import java.util.Base64
import javax.swing.JComponent

class JBCefBrowser : Disposable {
    private companion object {
        init { if (System.getProperty("prism.order") == null) System.setProperty("prism.order", "sw") }
    }

    private val panel = JFXPanel()   // starts the FX toolkit
    private var engine: WebEngine? = null
    private var loaded = false
    private val pending = ArrayList<String>()
    internal val queries = ArrayList<JBCefJSQuery>()

    val component: JComponent get() = panel

    val cefBrowser: CefBrowser = object : CefBrowser {
        // The url and line arguments are ignored here, where CEF uses them to name the script's
        // source and its first line in error reports.
        override fun executeJavaScript(code: String, url: String, line: Int) {
            synchronized(pending) { if (!loaded) { pending += code; return } }
            Platform.runLater { run(code) }
        }
    }

    init {
        Platform.setImplicitExit(false)
        Platform.runLater {
            val view = WebView()
            val e = view.engine
            engine = e
            e.loadWorker.stateProperty().addListener { _, _, s ->
                if (s == Worker.State.SUCCEEDED) pageLoaded(e)
            }
            panel.scene = Scene(view)
        }
    }

    /** On the FX thread: puts each query's bridge on window, then runs the scripts held until now. */
    private fun pageLoaded(e: WebEngine) {
        val window = e.executeScript("window") as JSObject
        synchronized(queries) { queries.toList() }.forEach { q ->
            window.setMember(q.name, q.bridge)
            run("(window.${q.name}p||[]).splice(0).forEach(function(x){window.${q.name}.send(x);});")
        }
        val held = synchronized(pending) { loaded = true; pending.toList().also { pending.clear() } }
        held.forEach { run(it) }
    }

    private fun run(code: String) {
        try { engine?.executeScript(code) } catch (ex: Exception) { System.err.println("[jcef] script failed: ${ex.message}") }
    }

    /** Loaded as a base64 data URL: WebEngine.loadContent garbles characters beyond U+FFFF (emoji). */
    fun loadHTML(html: String) {
        synchronized(pending) { loaded = false }
        val url = "data:text/html;charset=utf-8;base64," + Base64.getEncoder().encodeToString(html.toByteArray())
        Platform.runLater { engine?.load(url) }
    }

    override fun dispose() {
        synchronized(pending) { loaded = false; pending.clear() }
        Platform.runLater { engine?.load(null) }
    }
}
