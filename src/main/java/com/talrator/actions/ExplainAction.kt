/*
 * Reuses BaseAiAction with the "explain" key and a progress title.
 */
package com.talrator.actions

/**
 * Has no body of its own, so all behavior is inherited.
 */
class ExplainAction : BaseAiAction("explain", "🤖 Apex — Kod Açıklanıyor...")
