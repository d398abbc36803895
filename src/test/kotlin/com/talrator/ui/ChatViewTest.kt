/*
 * Runs the real MkChatPanel once for the whole class, in a temporary project holding src/A.kt, and
 * talks to its page in both directions. Tests either click page controls through js or call
 * window.__send with JSON through send. A listener in the page forwards every message the panel
 * posts back through the same query as a "seen" message, and the handler queues it. await takes
 * messages off that queue until the wanted type arrives, and page round-trips a DOM expression the
 * same way. drain empties the queue before each test, but the panel, its settings and its
 * checkpoints are shared, so state can carry from one test to the next.
 */
package com.talrator.ui

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.talrator.providers.StandIn
import com.talrator.settings.AiAgentSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities

/**
 * The chat page in the real panel: messages go in through the page's own __send (the JBCefJSQuery bridge),
 * and every message the panel posts to the page is echoed back by a listener in the page and read here.
 * JavaFX WebView needs a display: run under xvfb-run.
 */
class ChatViewTest {
    /**
     * Holds the state shared by all tests, set once in open.
     */
    companion object {
        private lateinit var dir: File
        private lateinit var browser: JBCefBrowser
        /**
         * The query handler fills this queue and await reads from it, and its blocking poll lets
         * await wait with a deadline.
         */
        private val seen = LinkedBlockingQueue<JsonObject>()

        @BeforeAll @JvmStatic
        fun open() {
            // On a headless machine the assumption skips every test in the class instead of
            // failing it.
            assumeFalse(GraphicsEnvironment.isHeadless(), "JavaFX WebView needs a display (xvfb-run)")
            StandIn.settings()
            dir = Files.createTempDirectory("chatview").toFile()
            // The read_file test expects this exact text back, and the revert test expects A.kt to
            // return to it.
            File(dir, "src").mkdirs(); File(dir, "src/A.kt").writeText("class A(val x: Int)\n")
            val project = projectAt(dir)
            var panel: MkChatPanel? = null
            // The panel is built on the Swing event thread, and invokeAndWait returns only after
            // that, so panel is set before the fields are read.
            SwingUtilities.invokeAndWait { panel = MkChatPanel(project) }
            // Reads a private field of the panel by reflection, which is how the browser and the
            // JS query are reached.
            fun field(name: String) = MkChatPanel::class.java.getDeclaredField(name).apply { isAccessible = true }.get(panel)
            browser = field("browser") as JBCefBrowser
            (field("query") as JBCefJSQuery).addHandler { m ->
                val o = JsonParser.parseString(m).asJsonObject
                // Only "seen" messages are queued. The lambda always returns null, whatever the
                // type.
                if (o["type"].asString == "seen") seen += o.getAsJsonObject("data"); null
            }
            // Every message posted to the window is wrapped as {type:'seen', data} and sent back
            // through __send, which is how the panel's posts reach the queue.
            js("window.addEventListener('message',function(e){window.__send(JSON.stringify({type:'seen',data:e.data}));});")
            // Waiting for the first "models" post means no test starts before the page has loaded
            // and the listener has run.
            await("models")
        }

        /**
         * The URL and line number are only labels that CEF attaches to the script.
         */
        private fun js(code: String) = browser.cefBrowser.executeJavaScript(code, "about:blank", 0)

        /** The next message of [type] the panel posted that meets [ok], skipping others. */
        private fun await(type: String, ok: (JsonObject) -> Boolean = { true }): JsonObject {
            // The 30-second deadline covers the whole search, not each message. If 29.9 s have
            // already gone, the next poll waits only 100 ms.
            val end = System.currentTimeMillis() + 30_000
            while (true) {
                // Once the deadline has passed, the remaining time is zero or negative, poll
                // returns null at once and the test fails.
                val o = seen.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no '$type' posted")
                // Messages that do not match are dropped, so a later await cannot find them.
                if (o["type"].asString == type && ok(o)) return o
            }
        }

        /** Sends [m] as the page does. */
        private fun send(vararg m: Pair<String, Any?>) {
            // The map is encoded twice: first to JSON text, then to a JS string literal, because
            // __send takes a string. For example, ("type" to "cancel") becomes {"type":"cancel"}
            // and then "{\"type\":\"cancel\"}".
            val json = Gson().toJson(m.toMap())
            js("window.__send(${Gson().toJson(json)});")
        }

        /** Asks the page for a value computed by [expr] and returns it as text. */
        private fun page(expr: String): String {
            // String() turns booleans and numbers into text, so a hidden flag comes back as "true"
            // and a count as "1".
            js("window.__send(JSON.stringify({type:'seen',data:{type:'page',v:String($expr)}}));")
            return await("page")["v"].asString
        }
    }

    @BeforeEach
    fun drain() { seen.clear() }

    @Test
    fun typedMessageIsStreamedAndAnswered() {
        // Types into the input and clicks send, the same way a user does.
        js("document.getElementById('input').value='merhaba apex';document.getElementById('send-btn').click();")
        assertTrue(await("token")["text"].asString.isNotEmpty())
        val r = await("response")
        assertTrue(r["text"].asString.contains("merhaba apex"), r.toString())
        assertTrue(r["model"].asString.isNotBlank())
        assertTrue(page("document.querySelector('.msg.ai:last-of-type .body').textContent").contains("merhaba apex"))
        // Once the answer is done, the stop button is hidden again.
        assertEquals("true", page("document.getElementById('stop-btn').hidden"))
    }

    @Test
    fun agentTurnRunsAToolAndShowsItsResult() {
        // A line of the form "read_file {json}" in the text makes the agent call that tool, and a
        // progress message names the call.
        send("type" to "userMessage", "agentMode" to true, "text" to "dosyaya bak\nread_file {\"path\": \"src/A.kt\"}")
        await("progress") { it["text"]?.asString == "read_file src/A.kt" }
        assertTrue(await("response")["text"].asString.contains("class A(val x: Int)"))
    }

    @Test
    fun revertChangesDeletesTheFileATurnCreatedAndRestoresTheOneItChanged() {
        val a = File(dir, "src/A.kt"); val x = File(dir, "x.txt")
        // One turn creates x.txt and changes A.kt. The revert with steps 1 below must undo both:
        // delete the new file and restore the old text.
        send("type" to "userMessage", "agentMode" to true,
            "text" to "yaz\nwrite_file {\"path\": \"x.txt\", \"content\": \"hello\"}\nwrite_file {\"path\": \"src/A.kt\", \"content\": \"class A\"}")
        await("response")
        assertEquals("hello" to "class A", x.readText() to a.readText())
        send("type" to "userMessage", "agentMode" to true, "text" to "geri al ve düzelt\nrevert_changes {\"steps\": 1}")
        await("response").let { assertTrue(it["text"].asString.contains("x.txt — silindi"), it.toString()) }
        assertFalse(x.exists())
        assertEquals("class A(val x: Int)\n", a.readText())
    }

    @Test
    fun slashCommandAndImageRequest() {
        send("type" to "userMessage", "text" to "/hafıza")
        // A slash command is answered with a "lines" array, not with a text.
        assertTrue(await("response").getAsJsonArray("lines").size() > 0)
        send("type" to "userMessage", "text" to "draw a picture of a red cat")
        assertTrue(await("imageResult")["url"].asString.startsWith("data:image/png;base64,"))
        await("usage")   // the page refreshes the usage pill after an image reply
        // Exactly one generated image element is in the page.
        assertEquals("1", page("document.querySelectorAll('img.gen').length"))
    }

    @Test
    fun rewindPrefillsAndRetryResends() {
        // No message with this text was ever sent, so the rewind ends in an error.
        send("type" to "rewind", "text" to "yok böyle", "occ" to 0, "mode" to "retry")
        assertEquals("Mesaj bulunamadı.", await("error")["text"].asString)
        send("type" to "userMessage", "text" to "geri sar beni")
        await("response")
        // Retry mode first echoes the user text again and then produces a new response to it.
        send("type" to "rewind", "text" to "geri sar beni", "occ" to 0, "mode" to "retry")
        assertEquals("geri sar beni", await("echoUser")["text"].asString)
        assertTrue(await("response")["text"].asString.contains("geri sar beni"))
        // Edit mode does not resend anything: it puts the text back into the input box.
        send("type" to "rewind", "text" to "geri sar beni", "occ" to 0, "mode" to "edit")
        assertEquals("geri sar beni", await("prefill")["text"].asString)
        assertEquals("geri sar beni", page("document.getElementById('input').value"))
    }

    @Test
    fun commandsWithoutAnEditorAnswerInThePage() {
        // No editor is open in this project, so each command answers with an info note in the
        // page.
        send("type" to "cmd", "cmd" to "ghost"); assertTrue(await("info")["text"].asString.contains("Satır içi"))
        send("type" to "cmd", "cmd" to "fixErrors"); assertEquals("Açık bir editör yok.", await("info")["text"].asString)
        send("type" to "cmd", "cmd" to "editSelection"); assertEquals("Açık bir editör yok.", await("info")["text"].asString)
        send("type" to "cmd", "cmd" to "diagnose"); assertTrue(await("info")["text"].asString.startsWith("Sağlayıcılar:"))
        send("type" to "undoTurn"); assertEquals("Geri alınacak değişiklik yok.", await("info")["text"].asString)
        // Cancel with nothing running still posts a progress message of kind "done".
        send("type" to "cancel"); assertEquals("done", await("progress")["kind"].asString)
        send("type" to "getWorkspaceContext"); assertTrue(await("progress")["text"].asString.startsWith("Aktif dosya yok"))
        send("type" to "applyCode", "code" to "x"); assertTrue(await("progress")["text"].asString.startsWith("Önce aktif"))
        send("type" to "getUsage"); assertNotNull(await("usage")["plan"])
        // "new" posts clear, and the page then shows no messages.
        send("type" to "cmd", "cmd" to "new"); await("clear")
        assertEquals("0", page("document.querySelectorAll('#messages .msg').length"))
    }

    @Test
    fun settingsMessagesReachTheSettings() {
        val s = AiAgentSettings.getInstance()
        send("type" to "setLang", "lang" to "en"); assertEquals("en", await("lang")["lang"].asString)
        // "de" is not accepted, so the language stays "en". The next line sets it back to "tr".
        send("type" to "setLang", "lang" to "de"); assertEquals("en", await("lang")["lang"].asString)
        send("type" to "setLang", "lang" to "tr"); await("lang")
        send("type" to "setMode", "mode" to "ask"); assertEquals("ask", await("mode")["mode"].asString)
        assertEquals("Ask", page("document.getElementById('perm-pill').textContent"))
        send("type" to "setMode", "mode" to "agent"); assertEquals("agent", await("mode")["mode"].asString)
        send("type" to "setModel", "model" to "standin/quality")
        send("type" to "setAutoSwitch", "on" to false)
        send("type" to "getModels")
        // With a model chosen and auto switch off, the models list still starts with "__fast__",
        // and the settings hold the chosen values.
        assertEquals("__fast__", await("models").getAsJsonArray("models")[0].asString)
        assertEquals("standin/quality" to false, s.model to s.autoSwitch)
        send("type" to "setModel", "model" to "__fast__"); send("type" to "setAutoSwitch", "on" to true); send("type" to "getModels")
        await("models")
        // Choosing "__fast__" stores an empty model name.
        assertEquals("" to true, s.model to s.autoSwitch)
    }

    @Test
    fun editsAreWrittenInsideTheProjectOnlyAndCopyReachesTheClipboard() {
        send("type" to "applyEdit", "path" to "src/B.kt", "content" to "class B")
        assertEquals("src/B.kt", await("editApplied")["path"].asString)
        assertEquals("class B", File(dir, "src/B.kt").readText())
        // A path that climbs out of the project is refused with "Reddedildi", and nothing is
        // written beside the project folder.
        send("type" to "applyEdit", "path" to "../dışarı.kt", "content" to "x")
        assertTrue(await("error")["text"].asString.startsWith("Reddedildi"))
        assertFalse(File(dir.parentFile, "dışarı.kt").exists())
        send("type" to "copy", "text" to "panoya")
        // The usage reply arrives only after the copy message was sent before it.
        send("type" to "getUsage"); await("usage")
        // Runs an empty task on the Swing thread, so events queued before it have run when the
        // clipboard is read.
        SwingUtilities.invokeAndWait {}
        assertEquals("panoya", Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor))
    }

    @Test
    fun modelListShowsTheStoredChoiceAndDownModelsAndGeriEndsTheTurn() {
        send("type" to "setModel", "model" to "standin/quality"); send("type" to "setAutoSwitch", "on" to false)
        // While "/v1/chat" is in StandIn.run.fail, the message ends in an error. The test then
        // expects the model's option to end with "erişilemiyor".
        StandIn.run.fail += "/v1/chat"
        send("type" to "userMessage", "text" to "merhaba"); await("error")
        StandIn.run.fail.clear()
        val sel = "document.getElementById('model-select')"
        send("type" to "getModels"); await("models")
        // The select shows the stored model, and the menu checkbox shows auto switch as off.
        assertEquals("standin/quality false", page("$sel.value + ' ' + document.querySelector('#menu input').checked"))
        assertTrue(page("$sel.options[$sel.selectedIndex].textContent").endsWith("erişilemiyor"))
        send("type" to "setModel", "model" to "__fast__"); send("type" to "setAutoSwitch", "on" to true)
        js("document.getElementById('input').value='/geri';document.getElementById('send-btn').click();"); await("info")
        // After "/geri", the send button is visible again and the last info note starts with a
        // paragraph tag.
        assertEquals("false <p>", page("document.getElementById('send-btn').hidden + ' ' + document.querySelector('#messages .note.info:last-child').innerHTML.slice(0, 3)"))
    }
}
