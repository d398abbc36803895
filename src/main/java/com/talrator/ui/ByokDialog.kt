/*
 * Lets the user register a provider API key by picking a preset or entering a custom address and
 * protocol, typing the key, optionally fetching the provider's model list, ticking models and
 * saving. Changing the provider combo box calls onProvider, which fills or unlocks the address
 * fields and rebuilds the model checkboxes through showModels, and fetch replaces those checkboxes
 * with the remote list. The checks list mirrors the checkboxes in modelsPanel, and doValidate and
 * doOKAction read selections from it. Saving stores the key and provider through Byok, makes the
 * first ticked model the current model setting and calls onSaved, and deleting a saved entry also
 * calls onSaved.
 */
package com.talrator.ui

import com.talrator.providers.Byok
import com.talrator.settings.AiAgentSettings
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Kullanıcının kendi sağlayıcı anahtarını ekler.
 * Önceden ayarlı adreslerden seçebilir ya da özel bir adres verebilir; API anahtarıyla
 * sağlayıcıdaki modelleri getirip seçtirir.
 */
class ByokDialog(project: Project?, private val onSaved: () -> Unit) : DialogWrapper(project) {

    /**
     * Appended after all preset labels in providerBox, so its index equals PRESETS.size, and
     * isCustom relies on that ordering.
     */
    private val customLabel = "Özel adres (OpenAI uyumlu / Ollama / LM Studio / kurum içi)"
    private val providerBox = JComboBox((Byok.PRESETS.map { it.label } + customLabel).toTypedArray())
    private val nameField = JBTextField()
    private val baseField = JBTextField()
    private val kindBox = JComboBox(arrayOf("openai", "anthropic"))
    private val keyField = JBPasswordField()
    private val linkLabel = JBLabel(" ")
    private val status = JBLabel(" ")
    private val fetchBtn = JButton("Modelleri getir")
    private val modelsPanel = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
    /**
     * Kept parallel to the checkboxes in modelsPanel, because showModels clears and refills both
     * together.
     */
    private val checks = mutableListOf<JCheckBox>()

    /**
     * Filled once from the saved providers when the dialog is built, and the delete handler
     * assumes its indices still line up with Byok.providers().
     */
    private val savedBox = JComboBox(Byok.providers().map { it.label }.toTypedArray())
    private val deleteBtn = JButton("Seçili anahtarı sil")
    /**
     * Null only while the custom entry is selected; it starts as the first preset to match the
     * combo box's initial selection.
     */
    private var chosen: Byok.Preset? = Byok.PRESETS.first()

    init {
        title = "Apex · Kendi API Anahtarını Ekle"
        providerBox.addActionListener { onProvider() }
        fetchBtn.addActionListener { fetch() }
        deleteBtn.addActionListener {
            val i = savedBox.selectedIndex
            // Looks up the provider at the same index in Byok.providers(), so an out-of-range
            // index does nothing; otherwise the provider is removed, dropped from the combo box
            // and the caller is notified.
            val p = Byok.providers().getOrNull(i) ?: return@addActionListener
            Byok.remove(p.id)
            savedBox.removeItemAt(i)
            onSaved()
            status.text = "🗑 ${p.label} silindi."
        }
        // With no saved providers there is nothing to delete, so the button starts disabled.
        deleteBtn.isEnabled = savedBox.itemCount > 0
        // DialogWrapper.init() builds the window through createCenterPanel, and onProvider runs
        // afterwards to fill the fields for the initial preset.
        init()
        onProvider()
    }

    /**
     * For example, with three presets, indices 0 to 2 are presets and index 3 is the custom entry.
     */
    private fun isCustom() = providerBox.selectedIndex >= Byok.PRESETS.size

    private fun onProvider() {
        val custom = isCustom()
        // A preset fills the name, address and protocol and locks them, while the custom entry
        // unlocks them and keeps whatever text they held. Preset models all start ticked, and the
        // custom entry shows none.
        chosen = if (custom) null else Byok.PRESETS[providerBox.selectedIndex]
        nameField.isEnabled = custom
        baseField.isEnabled = custom
        kindBox.isEnabled = custom
        if (!custom) {
            val c = chosen!!
            baseField.text = c.base
            kindBox.selectedItem = c.kind
            nameField.text = c.label
        }
        linkLabel.text = if (custom) " " else
            "<html>Anahtarı buradan al: <b>${chosen!!.keyUrl}</b></html>"
        showModels(chosen?.models ?: emptyList(), chosen?.models?.toSet() ?: emptySet())
    }

    /**
     * Rebuilds the checkboxes from list, ticking those in pre, and revalidate and repaint are
     * needed because components are swapped while the panel is on screen.
     */
    private fun showModels(list: List<String>, pre: Set<String>) {
        modelsPanel.removeAll(); checks.clear()
        list.forEach { m ->
            val c = JCheckBox(m, pre.contains(m)); checks += c; modelsPanel.add(c)
        }
        modelsPanel.revalidate(); modelsPanel.repaint()
    }

    /** Geçerli adresten model listesini al; boş dönerse mevcut liste kalır. */
    private fun fetch() {
        val kind = kindBox.selectedItem as String
        val base = baseField.text.trim()
        val key = String(keyField.password).trim()
        // The address is checked before any network call, while the key may be empty and is passed
        // on unchanged.
        if (Byok.validBase(base) == null) {
            status.text = "❌ Adres geçersiz (https gerekir; http yalnızca localhost için)."; return
        }
        // The button stays disabled until the result arrives, so only one fetch runs at a time.
        status.text = "Modeller alınıyor…"; fetchBtn.isEnabled = false
        // The request runs off the UI thread, runCatching turns any exception into a failure, and
        // every Swing update goes back through invokeLater.
        val asked = providerBox.selectedIndex
        ApplicationManager.getApplication().executeOnPooledThread {
            val res = runCatching { Byok.listRemote(kind, base, key) }
            SwingUtilities.invokeLater {
                fetchBtn.isEnabled = true
                // A list for a provider the user has since left is dropped.
                if (providerBox.selectedIndex != asked) { status.text = " "; return@invokeLater }
                res.onSuccess { list ->
                    if (list.isEmpty()) status.text = "Liste boş döndü; varsayılan modeller kalıyor."
                    else { showModels(list, chosen?.models?.toSet() ?: emptySet())
                           status.text = "✅ Anahtar çalışıyor — ${list.size} model bulundu." }
                }
                res.onFailure { e ->
                    val m = e.message ?: ""
                    status.text = when {
                        // An HTTP 401 or 403 in the error message is reported as a rejected key,
                        // while other errors let the user tick models by hand. Messages are cut
                        // short to keep the label compact.
                        Regex("HTTP (401|403)").containsMatchIn(m) -> "❌ Anahtar reddedildi: ${m.take(120)}"
                        else -> "⚠ Liste alınamadı (${m.take(100)}); elle işaretleyebilirsin."
                    }
                }
            }
        }
    }

    override fun createCenterPanel(): JComponent {
        val modelsScroll = JBScrollPane(modelsPanel).apply { preferredSize = Dimension(480, 170) }
        val form = FormBuilder.createFormBuilder()
            .addLabeledComponent("Sağlayıcı:", providerBox)
            .addLabeledComponent("Ad (özel):", nameField)
            .addLabeledComponent("Adres (özel):", baseField)
            .addLabeledComponent("Protokol (özel):", kindBox)
            .addComponent(linkLabel)
            .addLabeledComponent("API anahtarı:", keyField)
            .addComponent(JBLabel("<html><i style='color:gray;'>Anahtar yalnızca bu bilgisayarda, IDE'nin güvenli deposunda saklanır; Apex sunucusuna gönderilmez.</i></html>"))
            .addComponent(fetchBtn)
            .addLabeledComponent("Kullanılacak modeller:", modelsScroll)
            .addComponent(status)
            .addSeparator()
            .addLabeledComponent("Kayıtlı anahtarlar:", savedBox)
            .addComponent(deleteBtn)
            .panel
        return JPanel(BorderLayout()).apply { add(form, BorderLayout.NORTH); preferredSize = Dimension(560, 520) }
    }

    override fun doValidate(): ValidationInfo? {
        val custom = isCustom()
        if (custom && nameField.text.isBlank()) return ValidationInfo("Ad gerekli", nameField)
        val base = baseField.text
        if (Byok.validBase(base) == null) return ValidationInfo("Geçerli bir https adresi gir", baseField)
        // Yerel adres (Ollama/LM Studio) http OLABİLİR ve anahtar gerektirmez.
        val local = Byok.validBase(base)?.startsWith("http://") == true
        if (String(keyField.password).isBlank() && !local) return ValidationInfo("API anahtarı gerekli", keyField)
        // doOKAction takes the first ticked model, so at least one must be selected.
        if (checks.none { it.isSelected }) return ValidationInfo("En az bir model işaretle", modelsPanel)
        return null
    }

    override fun doOKAction() {
        val custom = isCustom()
        val label = if (custom) nameField.text.trim() else chosen!!.label
        // A custom id is built from the name by lowercasing it, turning runs of characters outside
        // a-z and 0-9 into '-', trimming edge dashes and cutting to 24 characters. For example,
        // 'My Local LLM!' gives 'my-local-llm', and a name with no such characters ends up blank
        // and falls back to 'ozel'.
        val id = if (custom) Regex("[^a-z0-9]+").replace(label.lowercase(), "-").trim('-').take(24)
            .ifBlank { "ozel" } else chosen!!.id
        val models = checks.filter { it.isSelected }.map { it.text }
        val keyText = String(keyField.password).trim()
        // A blank key is stored as null, matching local addresses that need none.
        Byok.setKey(id, keyText.ifBlank { null })
        val kind = kindBox.selectedItem as String
        // The !! holds because doValidate already rejected any address that validBase turns down.
        Byok.upsert(Byok.UserProv(id, label, kind, Byok.validBase(baseField.text)!!, models))
        AiAgentSettings.getInstance().model = Byok.modelId(id, models.first())
        onSaved()
        super.doOKAction()
    }
}
