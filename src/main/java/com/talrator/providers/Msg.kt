package com.talrator.providers

/** Sohbet mesajı: role ve content. */
data class Msg(val role: String, val content: String)
