package com.talrator.ui

// Kalıcı sohbet kaydı.
data class StoredChat(var id: String, var title: String, var updated: Long, var messages: MutableList<StoredMsg> = mutableListOf())
