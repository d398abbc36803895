package com.talrator.ui

import com.talrator.providers.Cloud

/** Bağlamına göre (düşükten yükseğe) artan sıralar; bilinmeyenleri sona atar. */
class ModelCapComparatorB(private val meta: Cloud.ModelsMeta?) : Comparator<String> {
    /**
     * Uses the same ordering as ModelCapComparatorA. Ids that meta does not know, or all ids when
     * meta is null, count as Long.MAX_VALUE, so they sort after every known cap.
     */
    override fun compare(a: String, b: String): Int {
        val capA = meta?.caps?.get(a) ?: Long.MAX_VALUE
        val capB = meta?.caps?.get(b) ?: Long.MAX_VALUE
        return capA.compareTo(capB)
    }
}
