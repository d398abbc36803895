/*
 * Reuses BaseAiAction with the "test" key and a progress title.
 */
package com.talrator.actions

/**
 * Has no body of its own, so all behavior is inherited.
 */
class TestAction : BaseAiAction("test", "🤖 Apex — Test Yazılıyor...")
