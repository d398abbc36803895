/*
 * Drives the plug-in's registered actions, intention, startup activities, Ghost status-bar widget
 * and Tab/Escape handlers through IdeHost, all against one temp project whose src/Main.kt has an
 * unclosed listOf( call on its second line. With PER_CLASS, @BeforeAll runs once on this instance,
 * so the host, the editor and its document are shared by every test. Tests find positions with
 * offsetOf on the current text rather than fixed numbers, and the tests that edit put the text
 * back or capture it first, so they do not depend on each other's edits.
 */
package com.talrator

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.wm.StatusBarWidget
import com.talrator.providers.StandIn
import com.talrator.settings.AiAgentSettings
import com.talrator.ui.Ghost
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import standin.host.IdeHost
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent

/** The plug-in's actions, intention, startup activities, widget and key handlers, run through the stand-in host without a window. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HostJobsTest {
    /**
     * One temp dir holds both the project (src/) and the IDE config path (config/), so anything
     * the plug-in writes under the config path during the run lands here.
     */
    private val dir: File = Files.createTempDirectory("host-jobs").toFile()
    private lateinit var host: IdeHost
    private lateinit var ed: Editor

    @BeforeAll
    fun start() {
        // Must be set before IdeHost.start, so that PathManager.getConfigPath resolves into the
        // temp dir.
        System.setProperty("idea.config.path", File(dir, "config").path)
        File(dir, "src").mkdirs()
        // The second line lacks its closing ")": the intention test expects an offer there and
        // none on "fun ok".
        File(dir, "src/Main.kt").writeText("fun main() {\n    val list = listOf(1, 2\n    println(list)\n}\n\nfun ok() = 1\n")
        host = IdeHost.start(dir, window = false)
        // Waits up to 20 s for the startup activities; the ghost typing test needs the document
        // listener they install.
        host.startup.get(20, TimeUnit.SECONDS)
        ed = host.openFile(File(dir, "src/Main.kt"))
    }

    @AfterAll
    fun stop() = host.dispose()

    /**
     * invokeAndWait returns only after the block ran on the EDT, so the assertion that follows
     * sees its effect.
     */
    private fun edt(f: () -> Unit) = SwingUtilities.invokeAndWait(f)
    private fun area() = ed.contentComponent as JTextComponent
    /**
     * First occurrence, or -1 when absent, so callers only look up text the document still holds.
     */
    private fun offsetOf(s: String) = ed.document.text.indexOf(s)

    @Test
    fun editorMenuActionsFollowTheSelection() {
        val popup = host.actionsIn("EditorPopupMenu")
        // Ten actions, the same count PluginXmlTest checks for the Apex.EditorPopup group.
        assertEquals(10, popup.size)
        val edit = host.actions.getValue("Apex.EditSelection")
        edt { ed.caretModel.moveToOffset(0) }
        // A bare caret with no selection leaves EditSelection disabled, and FixErrors is disabled
        // when the context has no editor.
        assertFalse(host.isEnabled(edit, host.dataContext(ed)))
        assertFalse(host.isEnabled(host.actions.getValue("Apex.FixErrors"), host.dataContext(null)))
        edt { area().select(offsetOf("val"), offsetOf("println")) }
        // Once the selection runs from "val" to "println", every popup action is enabled;
        // CommitMessage needs no editor at all.
        assertTrue(popup.all { host.isEnabled(it, host.dataContext(ed)) })
        assertTrue(host.isEnabled(host.actions.getValue("Apex.CommitMessage"), host.dataContext(null)))
    }

    @Test
    fun toolsMenuTogglesGhostAndWidgetFollows() {
        // The toggle flips whatever state earlier tests left, so only a change from was is
        // checked.
        val was = Ghost.enabled()
        // single() throws unless the Tools menu holds exactly one action.
        host.perform(host.actionsIn("ToolsMenu").single(), host.dataContext(ed))
        assertNotEquals(was, Ghost.enabled())
        assertTrue(host.notices.last().startsWith("Apex: 👻 Hayalet mod"))
        val widget = host.widgets.single { it.ID() == "MkizilAI.Ghost" }
        val p = widget.getPresentation() as StatusBarWidget.TextPresentation
        val shown = p.getText()
        // Cleared so that only an update caused by the click below is counted.
        host.widgetUpdates.clear()
        // A one-click MouseEvent on the editor; the widget's click consumer flips Ghost back to
        // was.
        edt { p.getClickConsumer()!!.consume(java.awt.event.MouseEvent(area(), 0, 0, 0, 0, 0, 1, false)) }
        assertEquals(was, Ghost.enabled())
        assertNotEquals(shown, p.getText())
        // An empty EDT round processes events queued by the click before widgetUpdates is read.
        edt {}
        assertTrue("MkizilAI.Ghost" in host.widgetUpdates)
    }

    @Test
    fun intentionOffersItselfOnABrokenLineOnly() {
        // The caret sits on the line missing its ")", where the single offer is "Apex ile düzelt".
        edt { ed.caretModel.moveToOffset(offsetOf("(1, 2")) }
        assertEquals(listOf("Apex ile düzelt"), host.availableIntentions(ed).map { it.getText() })
        edt { ed.caretModel.moveToOffset(offsetOf("fun ok")) }
        assertTrue(host.availableIntentions(ed).isEmpty())
    }

    @Test
    fun tabAndEscapeReachTheEditorWhenNoGhostIsShown() {
        edt { ed.caretModel.moveToOffset(offsetOf("fun ok")) }
        // At "fun ok" no ghost is shown, so Tab reaches the editor and inserts a tab character.
        host.editorAction("EditorTab", ed)
        assertTrue(ed.document.text.contains("\tfun ok"))
        edt { area().select(0, 3) }
        host.editorAction("EditorEscape", ed)
        assertFalse(ed.selectionModel.hasSelection())
        // Removes that tab so the document is as it was for the other tests.
        WriteCommandAction.runWriteCommandAction(host.project) { ed.document.replaceString(offsetOf("\tfun ok"), offsetOf("\tfun ok") + 1, "") }
    }

    @Test
    fun startupActivitiesRanGhostListensToTyping() {
        // Ghost's startup installed its document listener: typing with the ghost on and no key or code asks for one.
        AiAgentSettings.getInstance().accessCode = ""
        // toggle flips the state, so it is only called when Ghost is off.
        if (!Ghost.enabled()) Ghost.toggle()
        val end = offsetOf("fun ok() = 1") + "fun ok() = 1".length
        edt { ed.caretModel.moveToOffset(end) }
        // Worked example: the text ends "fun ok() = 1\n" and end is just before that last "\n", so
        // the insert yields "...ok(\n"; textLength - 1 is then just after "ok(", and typing "1"
        // there gives "ok(1\n".
        WriteCommandAction.runWriteCommandAction(host.project) { ed.document.insertString(end, "\nfun tw() = ok(") }
        edt { ed.caretModel.moveToOffset(ed.document.textLength - 1) }
        WriteCommandAction.runWriteCommandAction(host.project) { ed.document.insertString(ed.document.textLength - 1, "1") }
        val deadline = System.currentTimeMillis() + 5000
        // The notice comes asynchronously, so this polls every 50 ms for up to 5 s; the assertion
        // prints all notices on failure.
        while (host.notices.none { "Hayalet mod için" in it } && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(host.notices.any { "Hayalet mod için" in it }, host.notices.toString())
        // Drains work queued on the application's EDT before the next test starts.
        ApplicationManager.getApplication().invokeAndWait {}
    }

    @Test
    fun editAndCompletionRepliesLandWhereTheyWereAskedWhileTheDocumentChanges() {
        // Points the settings at the StandIn server with access code T1 and clears injected
        // failures.
        StandIn.settings()
        val doc = ed.document
        val before = doc.text
        fun insertAtTop() = WriteCommandAction.runWriteCommandAction(host.project) { doc.insertString(0, "// üst\n") }
        // Polls until the text differs from from or 10 s pass; it never fails by itself, the
        // assertEquals after it does.
        fun awaitChange(from: String) {
            val end = System.currentTimeMillis() + 10_000
            while (doc.text == from && System.currentTimeMillis() < end) Thread.sleep(50)
        }
        // A selection longer than the 20000 characters sent: the reply replaces what was sent, where it now is.
        val long = "// " + "a".repeat(20_500) + " SON"
        WriteCommandAction.runWriteCommandAction(host.project) { doc.insertString(doc.textLength, long) }
        // The selection covers the whole appended block, which runs past the 20000 characters
        // sent.
        val start = doc.textLength - long.length
        edt { area().select(start, doc.textLength) }
        // Armed before the action runs, since it only answers a dialog that was not open at the
        // call; it types "kısalt" and presses OK.
        val asked = answerNextDialog(OK, "kısalt")
        // The action and insertAtTop run in one EDT block, so "// üst\n" (7 characters) is added
        // above before the reply arrives and the reply must land 7 characters further down.
        edt { host.perform(host.actions.getValue("Apex.EditSelection"), host.dataContext(ed)); insertAtTop() }
        asked.get()
        awaitChange("// üst\n" + before + long)
        // The expected text has "// kısalt\n" before the long block, and the characters past the
        // first 20000 are kept as they were.
        assertEquals("// üst\n" + before + "// kısalt\n" + long, doc.text)

        // Burada Tamamla: the rest of "lis" goes after it, though a line was added above meanwhile.
        val typed = before + "\nval n = lis"
        // setText drops the top line and the long block from the step above.
        WriteCommandAction.runWriteCommandAction(host.project) { doc.setText(typed) }
        edt { ed.caretModel.moveToOffset(doc.textLength); host.perform(host.actions.getValue("Apex.CompleteHere"), host.dataContext(ed)); insertAtTop() }
        awaitChange("// üst\n" + typed)
        // The reply's "t" completes "lis" at the end, after the shift caused by the new top line.
        assertEquals("// üst\n" + typed + "t", doc.text)
        WriteCommandAction.runWriteCommandAction(host.project) { doc.setText(before) }
        // Restores the text and clears the access code so later tests start without one.
        AiAgentSettings.getInstance().accessCode = ""
    }
}
