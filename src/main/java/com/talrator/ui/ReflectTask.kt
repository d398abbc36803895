/*
 * Runs a reflection pass for one turn: it sends reflection messages to Cloud.chatRaw, parses
 * lessons from the think-stripped reply and stores them, scores the used lessons, then posts the
 * newly stored ones as "learned".
 */
package com.talrator.ui

import com.talrator.providers.Cloud

/** reflect: geri bildirimden ders çıkarır ve kullanılan dersleri puanlar. */
internal class ReflectTask(
    private val mode: String,
    private val t: MkChatPanel.TurnInfo,
    private val extra: String,
    private val panel: MkChatPanel,
    private val used: List<String>,
) : Function0<Unit> {
    override fun invoke() {
        try {
            val msgs = Learn.reflectionMessages(mode, t.q, t.steps, t.a, extra)
            val r = Cloud.chatRaw(msgs, null, null, ReflectReplyIgnore)
            val parsed = Learn.parse(panel.stripThink(r.text))
            val added = ArrayList<ParsedLesson>()
            for (p in parsed) {
                // Scope "proje" ties a lesson to the project base path, otherwise null; only
                // lessons addLesson accepts are reported.
                if (ChatStore.addLesson(p.kind, p.text, if (p.scope == "proje") panel.project.basePath else null))
                    added.add(p)
            }
            // Modes other than "up" and "down" leave scores unchanged.
            if (mode == "down") ChatStore.bumpLessons(used, -1.0)
            else if (mode == "up") ChatStore.bumpLessons(used, 1.0)
            if (added.isNotEmpty()) panel.postType("learned", ReflectLearnedBody(added))
        } catch (e: Exception) {}
    }
}
