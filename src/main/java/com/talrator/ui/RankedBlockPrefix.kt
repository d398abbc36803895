/*
 * Line mapper for joining; e.g. "a" becomes "- a".
 */
package com.talrator.ui

/** Sıralı bloktaki her satırın önüne "- " koyar. */
internal object RankedBlockPrefix : Function1<String, CharSequence> {
    override fun invoke(it: String): CharSequence = "- $it"
}
