/*
 * Checks how IntentRouter.classify sorts a text into CHAT, ASK or TASK from the words, whether
 * there is an attachment, and the previous intent.
 */
package com.talrator.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IntentRouterTest {
    /**
     * Sends the text, the attachment flag and the previous intent straight to
     * IntentRouter.classify.
     */
    private fun c(t: String, attach: Boolean = false, prev: Intent? = null) = IntentRouter.classify(t, attach, prev)

    @Test
    fun smallTalkStaysChat() {
        // Blank text counts as chat too.
        for (t in listOf("   ", "merhaba, nasılsın?", "who are you"))
            assertEquals(Intent.CHAT, c(t), t)
        // A short text with an attachment is not chat.
        assertEquals(Intent.ASK, c("bu ne", attach = true))
    }

    @Test
    fun actionsQuestionsAndConfirmations() {
        assertEquals(Intent.TASK, c("selam, fix the build"))
        assertEquals(Intent.TASK, c("Main.kt dosyasına log ekle"))
        assertEquals(Intent.ASK, c("nasıl test yazılır?"))
        assertEquals(Intent.TASK, c("neden çalışmıyor? düzelt."))
        assertEquals(Intent.ASK, c("bu fonksiyon ne yapıyor?"))
        // "evet" becomes TASK after an ASK but CHAT after a TASK, so the previous intent decides
        // how a short reply is read.
        assertEquals(Intent.TASK, c("evet", prev = Intent.ASK))
        assertEquals(Intent.CHAT, c("evet", prev = Intent.TASK))
    }
}
