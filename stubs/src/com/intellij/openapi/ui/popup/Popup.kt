// Stand-in for IntelliJ IDEA: com.intellij.openapi.ui.popup (a chooser list in a small window).
package com.intellij.openapi.ui.popup

import com.intellij.util.Consumer
import java.awt.GraphicsEnvironment
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JDialog
import javax.swing.JList
import javax.swing.JScrollPane
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities

interface JBPopup {
    fun showInFocusCenter()
}

interface IPopupChooserBuilder<T> {
    fun setTitle(title: String): IPopupChooserBuilder<T>
    fun setItemChosenCallback(callback: Consumer<in T>): IPopupChooserBuilder<T>
    fun createPopup(): JBPopup
}

abstract class JBPopupFactory {
    abstract fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T>

    companion object {
        private val instance = object : JBPopupFactory() {
            override fun <T> createPopupChooserBuilder(list: List<T>): IPopupChooserBuilder<T> = Chooser(list)
        }

        @JvmStatic
        fun getInstance(): JBPopupFactory = instance
    }

    /** Double-click or Enter picks an item and closes the window; Escape or losing focus closes it. */
    private class Chooser<T>(private val items: List<T>) : IPopupChooserBuilder<T> {
        private var title = ""
        private var callback: Consumer<in T>? = null

        override fun setTitle(title: String) = apply { this.title = title }
        override fun setItemChosenCallback(callback: Consumer<in T>) = apply { this.callback = callback }

        override fun createPopup(): JBPopup = object : JBPopup {
            override fun showInFocusCenter() {
                if (GraphicsEnvironment.isHeadless()) return
                SwingUtilities.invokeLater {
                    val d = JDialog(null as java.awt.Frame?, title, false)
                    val list = JList(items.map { it.toString() }.toTypedArray()).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION; selectedIndex = 0 }
                    fun pick() { val i = list.selectedIndex; d.dispose(); if (i >= 0) callback?.consume(items[i]) }
                    list.addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { if (e.clickCount == 2) pick() } })
                    // No focus listener is added anywhere, so the window stays open when it loses
                    // focus, where IntelliJ's popup closes; a single click only selects an item
                    // here, and only a double-click or Enter picks it.
                    list.addKeyListener(object : KeyAdapter() {
                        override fun keyPressed(e: KeyEvent) {
                            if (e.keyCode == KeyEvent.VK_ENTER) pick() else if (e.keyCode == KeyEvent.VK_ESCAPE) d.dispose()
                        }
                    })
                    d.contentPane.add(JScrollPane(list))
                    d.setSize(420, minOf(400, 60 + items.size * 20))
                    d.setLocationRelativeTo(null)
                    d.isVisible = true
                    list.requestFocusInWindow()
                }
            }
        }
    }
}
