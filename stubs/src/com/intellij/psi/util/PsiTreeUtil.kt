// Stand-in for IntelliJ IDEA: com.intellij.psi.util.PsiTreeUtil.
package com.intellij.psi.util

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerImpl
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiErrorElementImpl
import com.intellij.psi.PsiFileImpl

object PsiTreeUtil {
    /** The elements under `element` of the given classes: a file's children are its error elements. */
    @JvmStatic
    fun <T : PsiElement> collectElementsOfType(element: PsiElement?, vararg classes: Class<T>): Collection<T> {
        val doc = (element as? PsiFileImpl)?.document ?: return emptyList()
        val all: List<PsiElement> = listOf<PsiElement>(element) +
            DaemonCodeAnalyzerImpl.analyze(doc).map { PsiErrorElementImpl(it.description, it.startOffset) }
        @Suppress("UNCHECKED_CAST")
        return all.filter { e -> classes.any { it.isInstance(e) } } as List<T>
    }
}
