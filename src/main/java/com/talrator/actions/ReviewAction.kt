/*
 * Reuses BaseAiAction with the "review" key and a progress title.
 */
package com.talrator.actions

/**
 * Has no body of its own, so all behavior is inherited.
 */
class ReviewAction : BaseAiAction("review", "🤖 Apex — Code Review Yapılıyor...")
