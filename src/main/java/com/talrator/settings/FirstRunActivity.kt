/*
 * Checks a stored access code once per IDE session and asks for a new one when it is missing or
 * rejected. The check calls Cloud.models() on a plain thread, and any dialogs run on the UI thread
 * through invokeLater. A typed code is written into the settings before it is checked, because
 * check() only tests what the settings hold. On failure the code is cleared and the dialog
 * reopens, for at most three tries. Cancelling leaves the code empty.
 */
package com.talrator.settings

import com.talrator.providers.Cloud
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.openapi.ui.Messages
import java.util.concurrent.atomic.AtomicBoolean

/**
 * İlk açılışta erişim kodu ister.
 * Kayıtlı kod yoksa ya da geçersizse sorar; hatalı kodda en fazla üç kez
 * tekrar sorar. Kodunuz olmasa bile "İptal" ile geçip sınırlı (misafir)
 * sohbeti kullanabilirsiniz; kodu daha sonra Ayarlar'dan girebilirsiniz.
 */
class FirstRunActivity : StartupActivity.DumbAware {

    override fun runActivity(project: Project) {
        // Her proje açılışında çağrılır; istemiyi her IDE oturumunda yalnızca bir kez göster
        if (!ask.compareAndSet(false, true)) return
        val s = AiAgentSettings.getInstance()

        // The network call runs off the UI thread so that opening a project is not blocked; only
        // the dialog goes back through invokeLater.
        Thread {
            // Zaten geçerli bir kod kayıtlıysa sessiz kal
            if (s.accessCode.isNotBlank() && check() == null) return@Thread
            ApplicationManager.getApplication().invokeLater { prompt(project, 0, if (s.accessCode.isBlank()) null else "Kayıtlı kod geçersiz.") }
        }.start()
    }

    /** null = geçerli, aksi halde hata açıklaması */
    private fun check(): String? = try { Cloud.models(); null } catch (e: Exception) { e.message ?: "bağlanılamadı" }

    /** İstemiyi gösterir; doğrulama kaydın üzerinden yapılır. Hatalıysa tekrar sorar. */
    private fun prompt(project: Project, attempt: Int, note: String?) {
        val msg = (if (note != null) "$note\n\n" else "") +
            "Apex için yöneticiden aldığınız giriş kodunu girin (kodunuz yoksa İptal'e basıp misafir olarak sınırlı sohbet edebilirsiniz):"
        val code = Messages.showPasswordDialog(project, msg, "Apex — Giriş Kodu", null)?.trim()
        if (code.isNullOrEmpty()) return   // İptal → misafir; kodu sohbetten sonra Ayarlar'dan girebilir

        // Kodu geçici olarak kaydet, doğrula; başarısızsa geri al ve tekrar sor
        val s = AiAgentSettings.getInstance()
        // The code must be stored before the thread starts, because the thread tests whatever
        // accessCode holds at that moment.
        s.accessCode = code
        Thread {
            val err = check()
            ApplicationManager.getApplication().invokeLater {
                when {
                    err == null -> Messages.showInfoMessage(project, "Giriş başarılı. Hoş geldiniz!", "Apex")
                    // attempt starts at 0, so attempts 0 and 1 ask again and attempt 2, the third
                    // failure, gives up with the code cleared.
                    attempt >= 2 -> {
                        s.accessCode = ""
                        Messages.showErrorDialog(project, "Kod doğrulanamadı: $err\nSettings → Tools → Apex AI Code bölümünden tekrar deneyebilirsiniz.", "Apex")
                    }
                    else -> { s.accessCode = ""; prompt(project, attempt + 1, "Hata: $err") }
                }
            }
        }.start()
    }

    /**
     * The flag is shared by every project in the process and is never reset, so only the first
     * project opened shows the prompt.
     */
    companion object { private val ask = AtomicBoolean(false) }
}
