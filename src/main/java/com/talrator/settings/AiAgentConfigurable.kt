/*
 * Builds a settings page that edits the AiAgentSettings application service through a Swing form.
 * The platform calls createComponent to build the form, reset to load stored values into the
 * widgets, isModified to detect edits and apply to write them back. The widgets are held as
 * properties so that all four methods work on the same instances. The test button saves the form
 * first, then queries Cloud.models() on a background thread and shows the result in a status
 * label.
 */
package com.talrator.settings

import com.talrator.providers.Cloud
import com.talrator.ui.ByokDialog
import com.intellij.openapi.options.Configurable
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

class AiAgentConfigurable : Configurable {
    private val urlField = JBTextField()
    /**
     * A password field returns a char array, so every read wraps it in String(...).
     */
    private val codeField = JBPasswordField()
    private val modelField = JBTextField()
    private val localUrlField = JBTextField()
    private val localModelField = JBTextField()
    private val localKeyField = JBPasswordField()
    private val localFallbackBox = JCheckBox("Yerel uç hata verirse buluta düş (kapalıysa istek bilgisayarından çıkmaz)")
    /**
     * The combo holds only the strings "tr" and "en". The String cast in apply relies on that.
     */
    private val languageCombo = JComboBox(arrayOf("tr", "en"))
    private val testBtn  = JButton("Bağlantıyı Test Et")
    private val keyBtn   = JButton("Kendi API anahtarımı ekle / yönet… (ChatGPT, Claude, Gemini…)")
    /**
     * It starts with a single space rather than empty text, so the label keeps a line's height
     * before the first test.
     */
    private val status   = JBLabel(" ")

    override fun getDisplayName() = "Apex AI Code"

    override fun createComponent(): JComponent {
        testBtn.addActionListener {
            // The form is saved before testing, so the test uses the values just typed. This also
            // commits them to settings, even if the dialog is later cancelled.
            apply()
            status.text = "Test ediliyor…"
            // The network call runs off the event thread, so the settings window stays responsive
            // while it waits.
            Thread {
                val s = try { "✅ Bağlandı — ${Cloud.models().size} model hazır" }
                        catch (e: Exception) { "❌ ${e.message}" }
                // Swing widgets must be updated on the event thread, so the result is handed back
                // through invokeLater. For example, three models produce "✅ Bağlandı — 3 model
                // hazır".
                SwingUtilities.invokeLater { status.text = s }
            }.start()
        }
        // The trailing lambda is empty, so nothing on this page changes when the dialog closes.
        keyBtn.addActionListener { ByokDialog(null){}.show() }
        // Rows stack top to bottom. The final empty panel absorbs any spare height, so the rows
        // stay at the top.
        val form = FormBuilder.createFormBuilder()
            .addLabeledComponent("Giriş kodu:", codeField)
            .addComponentToRightColumn(JBLabel(
                "<html><i style='color:gray;'>Yöneticiden aldığınız kod (mk-…). Başka bir şey gerekmez.</i></html>"))
            .addLabeledComponent("Bulut adresi:", urlField)
            .addLabeledComponent("Model (boş = otomatik):", modelField)
            .addLabeledComponent("Yanıt dili:", languageCombo)
            .addSeparator()
            .addComponent(JBLabel(
                "<html><b>Yerel uç (isteğe bağlı, yalnızca sana özel)</b><br><i style='color:gray;'>"
                + "Kendi bilgisayarındaki OpenAI uyumlu bir servis (örn. http://127.0.0.1:8000/v1). "
                + "Doluysa bu bilgisayarın dışına, buluta hiçbir şey gitmez; yalnızca localhost kabul edilir.</i></html>"))
            .addLabeledComponent("Yerel adres:", localUrlField)
            .addLabeledComponent("Yerel model:", localModelField)
            .addLabeledComponent("Yerel anahtar (varsa):", localKeyField)
            .addComponent(localFallbackBox)
            .addSeparator()
            .addComponent(JBLabel(
                "<html><b>Kendi API anahtarım</b><br><i style='color:gray;'>Anahtarın yalnızca bu "
                + "bilgisayarda saklanır ve doğrudan sağlayıcıya gider.</i></html>"))
            .addComponent(keyBtn).addComponent(testBtn).addComponent(status)
            .addComponentFillVertically(JPanel(), 0).panel
        // Placing the form in the NORTH slot keeps it at its preferred height instead of
        // stretching it.
        return JPanel(BorderLayout()).also { it.add(form, BorderLayout.NORTH) }
    }

    override fun isModified(): Boolean {
        val s = AiAgentSettings.getInstance()
        // Text fields are trimmed before the comparison, so whitespace added around a URL or model
        // name does not count as a change.
        return urlField.text.trim() != s.cloudUrl
            || String(codeField.password) != s.accessCode
            || modelField.text.trim() != s.model
            || languageCombo.selectedItem != s.language
            || localUrlField.text.trim() != s.localEndpoint
            || localModelField.text.trim() != s.localModel
            || String(localKeyField.password) != s.localKey
            || localFallbackBox.isSelected != s.localFallback
    }

    override fun apply() {
        // It writes into the single application-wide instance, so the new values take effect at
        // once for every reader of getInstance().
        AiAgentSettings.getInstance().apply {
            cloudUrl     = urlField.text.trim()
            accessCode   = String(codeField.password).trim()
            model        = modelField.text.trim()
            language     = languageCombo.selectedItem as String
            localEndpoint = localUrlField.text.trim()
            localModel   = localModelField.text.trim()
            localKey     = String(localKeyField.password).trim()
            localFallback = localFallbackBox.isSelected
        }
    }

    /**
     * It also runs when the page opens. If a stored language is not one of the combo's items, the
     * non-editable combo ignores it and keeps its current selection.
     */
    override fun reset() {
        val s = AiAgentSettings.getInstance()
        urlField.text        = s.cloudUrl
        codeField.text       = s.accessCode
        modelField.text      = s.model
        languageCombo.selectedItem = s.language
        localUrlField.text   = s.localEndpoint
        localModelField.text = s.localModel
        localKeyField.text   = s.localKey
        localFallbackBox.isSelected = s.localFallback
    }
}
