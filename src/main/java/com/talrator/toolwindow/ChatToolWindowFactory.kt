/*
 * Fills the chat tool window with one content tab. It starts from the Swing ChatPanel and swaps in
 * MkChatPanel when JCEF is supported. In that case it also ties the panel's disposal to the tool
 * window and adds four title-bar actions that forward to the panel. If anything thrown while
 * building the JCEF view is caught, a fresh ChatPanel is used instead and a warning is logged.
 */
package com.talrator.toolwindow

import com.talrator.ui.MkChatPanel
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.jcef.JBCefApp
import javax.swing.JComponent

class ChatToolWindowFactory : ToolWindowFactory {
    override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
        // This panel is used as is when JCEF is not supported.
        var comp: JComponent = ChatPanel(project)
        try {
            if (JBCefApp.isSupported()) {
                val panel = MkChatPanel(project)
                // Registering with the tool window's disposable means the panel is disposed
                // together with the tool window.
                Disposer.register(toolWindow.disposable, panel)
                comp = panel
                // Panel başlığında (sağ üst) araç çubuğu: yeni sohbet, geçmiş, geri alma, ayarlar
                toolWindow.setTitleActions(listOf(
                    object : AnAction("Yeni Sohbet", "Yeni sohbet başlat", AllIcons.General.Add) {
                        override fun actionPerformed(e: AnActionEvent) = panel.newChat()
                    },
                    object : AnAction("Sohbet Geçmişi", "Önceki sohbetler", AllIcons.Vcs.History) {
                        override fun actionPerformed(e: AnActionEvent) = panel.history()
                    },
                    object : AnAction("Son Değişiklikleri Geri Al", "Ajanın son turda yaptığı dosya değişikliklerini geri alır", AllIcons.Actions.Rollback) {
                        override fun actionPerformed(e: AnActionEvent) = panel.revertLast()
                    },
                    object : AnAction("Ayarlar", "Apex ayarları", AllIcons.General.GearPlain) {
                        override fun actionPerformed(e: AnActionEvent) = panel.openSettings()
                    }
                ))
            }
        } catch (t: Throwable) {
            // JCEF paneli açılamazsa Swing paneline geri dön
            comp = ChatPanel(project)
            // Only the exception's class name and message are logged, not its stack trace.
            Logger.getInstance(ChatToolWindowFactory::class.java)
                .warn("JCEF paneli açılamadı, Swing paneline geçildi: ${t.javaClass.simpleName}: ${t.message}")
        }
        // The content has an empty display name and is created with isLockable set to false.
        toolWindow.contentManager.addContent(
            ContentFactory.getInstance().createContent(comp, "", false)
        )
    }
}
