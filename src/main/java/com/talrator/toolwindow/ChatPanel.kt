/*
 * A Swing chat view that stacks message bubbles in a scroll pane above an input box. sendMessage
 * shows the user's text and a placeholder bubble on the UI thread. A worker thread then reads
 * editor context under a read action, records the turn in history and calls Cloud.chat. The
 * placeholder is then swapped for the reply, or for an error, back on the UI thread. The
 * isThinking flag and the disabled button allow only one request in flight at a time.
 */
package com.talrator.toolwindow

import com.talrator.providers.Cloud
import com.talrator.providers.Msg
import com.talrator.settings.AiAgentSettings
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.UIManager
import javax.swing.border.EmptyBorder

class ChatPanel(private val project: Project) : JPanel(BorderLayout()) {

    private val messagesPanel = JPanel()
    private val scrollPane: JBScrollPane
    private val inputArea = JBTextArea(3, 30)
    private val sendBtn = JButton("➤ Gönder")
    /**
     * Set on the UI thread before a request starts and cleared only in resetInput, so both Enter
     * and the button ignore input while it is true.
     */
    private var isThinking = false

    /**
     * Alternating user and assistant entries that are sent back on every turn; editor context is
     * never stored here.
     */
    private val history = mutableListOf<Msg>()

    init {
        messagesPanel.layout = BoxLayout(messagesPanel, BoxLayout.Y_AXIS)
        messagesPanel.border = EmptyBorder(8, 8, 8, 8)
        messagesPanel.background = UIManager.getColor("Panel.background")

        scrollPane = JBScrollPane(messagesPanel)
        scrollPane.border = null

        appendMessage("👋 Merhaba! Kodu editörde seçip sağ tıklayın ya da burada sohbet edin.\nİlk kullanımda giriş kodunu girin: File → Settings → Tools → Apex AI Code", false, "Apex")

        inputArea.lineWrap = true
        inputArea.wrapStyleWord = true
        inputArea.border = EmptyBorder(6, 8, 6, 8)

        inputArea.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                // Plain Enter sends, while Shift+Enter falls through and inserts a newline;
                // consume() keeps Enter from also adding a line break.
                if (e.keyCode == KeyEvent.VK_ENTER && !e.isShiftDown) {
                    e.consume()
                    sendMessage()
                }
            }
        })

        sendBtn.addActionListener { sendMessage() }

        val inputWrapper = JPanel(BorderLayout(4, 0))
        inputWrapper.border = EmptyBorder(6, 8, 8, 8)
        inputWrapper.add(JBScrollPane(inputArea), BorderLayout.CENTER)
        inputWrapper.add(sendBtn, BorderLayout.EAST)

        add(scrollPane, BorderLayout.CENTER)
        add(inputWrapper, BorderLayout.SOUTH)
    }

    private fun sendMessage() {
        val text = inputArea.text.trim()
        // Blank input, or input typed while a reply is pending, is ignored and left in the box.
        if (text.isBlank() || isThinking) return

        appendMessage(text, true)
        inputArea.text = ""
        isThinking = true
        sendBtn.isEnabled = false

        // The returned row is kept so the worker can remove exactly this placeholder later.
        val thinkingMsg = appendMessage("⏳ Düşünüyor...", false)

        Thread {
            try {
                val lang = AiAgentSettings.getInstance().language
                // Editör bilgisini arka plan iş parçacığından okuma erişimi altında al
                val ctx = ReadAction.compute<String, Throwable> {
                    val ed = FileEditorManager.getInstance(project).selectedTextEditor
                    val f = ed?.virtualFile?.name
                    // The selection is capped at 8000 characters so that a large selection cannot
                    // swell the system prompt.
                    val sel = ed?.selectionModel?.selectedText?.take(8000)
                    buildString {
                        project.basePath?.let { append(" Açık proje: $it.") }
                        if (f != null) append(" Açık dosya: $f.")
                        if (!sel.isNullOrBlank()) append("\nSeçili kod:\n```\n$sel\n```")
                    }
                }
                history.add(Msg("user", text))
                // The context is appended to the system prompt, so only the current editor state
                // is sent. takeLast(20) includes the new user entry, so with 25 entries the oldest
                // 5 are dropped.
                val msgs = listOf(Msg("system", Cloud.systemPrompt("chat", lang) + ctx)) + history.takeLast(20)
                // The second value is shown as the bubble header, after "Apex · ".
                val (r, used) = Cloud.chat(msgs)
                history.add(Msg("assistant", r))
                SwingUtilities.invokeLater {
                    messagesPanel.remove(thinkingMsg)
                    appendMessage(r, false, "Apex · $used")
                    resetInput()
                }
            } catch (ex: Exception) {
                // Başarısız gönderimi geçmişten geri al ki tekrar denemede yinelenmesin
                if (history.lastOrNull()?.role == "user") history.removeAt(history.lastIndex)
                // The user bubble stays on screen and only the placeholder is replaced, while the
                // failed entry has already been taken out of history.
                SwingUtilities.invokeLater {
                    messagesPanel.remove(thinkingMsg)
                    appendMessage("❌ Hata: ${ex.message}", false)
                    resetInput()
                }
            }
        }.start()
    }

    private fun resetInput() {
        isThinking = false
        sendBtn.isEnabled = true
        messagesPanel.revalidate()
        messagesPanel.repaint()
        scrollToBottom()
    }

    /**
     * Must run on the UI thread. It wraps a read-only, monospaced text area in a coloured bubble,
     * with a grey italic header for non-user messages only. It aligns the bubble right for the
     * user and left otherwise, adds it plus a 4-pixel gap to messagesPanel, and returns the row so
     * that callers can remove it.
     */
    private fun appendMessage(text: String, isUser: Boolean, provider: String? = null): JComponent {
        val bubble = JPanel(BorderLayout(0, 2))
        bubble.isOpaque = true
        bubble.border = EmptyBorder(8, 10, 8, 10)
        // An unbounded maximum size lets BoxLayout stretch the bubble instead of capping it at its
        // preferred size.
        bubble.maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)

        if (isUser) {
            bubble.background = UIManager.getColor("Button.startBackground") ?: Color(60, 100, 180)
        } else {
            bubble.background = UIManager.getColor("TextArea.background") ?: Color(40, 40, 40)
        }

        if (provider != null && !isUser) {
            val provLbl = JLabel(provider)
            provLbl.font = provLbl.font.deriveFont(Font.ITALIC, 10f)
            provLbl.foreground = Color.GRAY
            bubble.add(provLbl, BorderLayout.NORTH)
        }

        val textArea = JBTextArea(text)
        textArea.isEditable = false
        textArea.lineWrap = true
        textArea.wrapStyleWord = true
        textArea.isOpaque = false
        textArea.border = null
        textArea.font = Font("Monospaced", Font.PLAIN, 12)
        bubble.add(textArea, BorderLayout.CENTER)

        // The row may grow to any width but no taller than it needs, so the vertical box does not
        // spread a few short messages over the whole viewport.
        val row = object : JPanel(FlowLayout(if (isUser) FlowLayout.RIGHT else FlowLayout.LEFT, 0, 2)) {
            override fun getMaximumSize() = Dimension(Int.MAX_VALUE, preferredSize.height)
        }
        row.isOpaque = false
        row.add(bubble)

        messagesPanel.add(row)
        messagesPanel.add(Box.createVerticalStrut(4))

        messagesPanel.revalidate()
        messagesPanel.repaint()
        scrollToBottom()
        return row
    }

    /**
     * The scroll is deferred so it runs after the pending revalidate has updated the scroll bar's
     * maximum.
     */
    private fun scrollToBottom() {
        SwingUtilities.invokeLater {
            val sb = scrollPane.verticalScrollBar
            sb.value = sb.maximum
        }
    }
}
