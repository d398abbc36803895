package com.talrator

import java.awt.Container
import java.awt.Window
import java.util.concurrent.CompletableFuture
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.JOptionPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.UIManager

/** The OK button's text of an option pane. */
val OK: String get() = UIManager.getString("OptionPane.okButtonText")

/**
 * Answers the next option pane that opens after this call (the stand-in Messages' dialogs): types [input] into its field when given,
 * presses [button], and completes with the pane's message; fails after 20 s without one.
 */
fun answerNextDialog(button: String, input: String? = null): CompletableFuture<String> {
    val before = Window.getWindows().toSet()
    return CompletableFuture.supplyAsync {
        fun all(c: Container): List<java.awt.Component> = c.components.flatMap { listOf(it) + ((it as? Container)?.let(::all) ?: emptyList()) }
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            val d = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it !in before && it.isShowing && all(it).any { c -> c is JOptionPane } }
            if (d != null) {
                var msg = ""
                SwingUtilities.invokeAndWait {
                    msg = all(d).filterIsInstance<JOptionPane>().first().message.toString()
                    input?.let { t -> all(d).filterIsInstance<JTextField>().first().text = t }
                    all(d).filterIsInstance<AbstractButton>().first { it.text == button }.doClick()
                }
                return@supplyAsync msg
            }
            Thread.sleep(50)
        }
        error("no dialog showed")
    }
}
