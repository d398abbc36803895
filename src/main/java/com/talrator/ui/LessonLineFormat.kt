/*
 * Formats a lesson as a dash line, e.g. kind "rule" and text "x" give "- [rule] x".
 */
package com.talrator.ui

/** systemPrompt: ders satırı → metin. */
internal object LessonLineFormat : Function1<Lesson, CharSequence> {
    override fun invoke(x: Lesson): CharSequence =
        "- [${x.kind}] ${x.text}"
}
