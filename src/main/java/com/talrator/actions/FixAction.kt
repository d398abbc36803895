/*
 * Reuses BaseAiAction with the "fix" key and a progress title.
 */
package com.talrator.actions

/**
 * Only the key and title separate it from its sibling actions.
 */
class FixAction : BaseAiAction("fix", "🤖 Apex — Bug Aranıyor...")
