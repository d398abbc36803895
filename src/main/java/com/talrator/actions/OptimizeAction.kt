/*
 * Reuses BaseAiAction with the "optimize" key and a progress title.
 */
package com.talrator.actions

/**
 * Has no body of its own, so all behavior is inherited.
 */
class OptimizeAction : BaseAiAction("optimize", "🤖 Apex — Optimize Ediliyor...")
