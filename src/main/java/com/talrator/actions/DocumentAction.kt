package com.talrator.actions

/** Writes documentation for the selected code or the whole file. */
class DocumentAction : BaseAiAction("document", "🤖 Apex — Dokümantasyon Yazılıyor...")
