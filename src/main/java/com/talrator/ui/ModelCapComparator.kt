/*
 * Sorts model ids by their context cap in meta, from lowest to highest. An id with no cap, or any
 * id when meta is null, counts as Long.MAX_VALUE and goes last.
 */
package com.talrator.ui

import com.talrator.providers.Cloud

/** Bağlamına göre (düşükten yükseğe) artan sıralar; bilinmeyenleri sona atar. */
class ModelCapComparator(private val meta: Cloud.ModelsMeta?) : Comparator<String> {
    /**
     * Ids that meta does not know, or all ids when meta is null, count as Long.MAX_VALUE, so they
     * sort after every known cap.
     */
    override fun compare(a: String, b: String): Int {
        val capA = meta?.caps?.get(a) ?: Long.MAX_VALUE
        val capB = meta?.caps?.get(b) ?: Long.MAX_VALUE
        return capA.compareTo(capB)
    }
}
