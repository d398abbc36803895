/*
 * Holds one persisted chat message, and provider and cp are optional.
 */
package com.talrator.ui

data class StoredMsg(var role: String, var text: String, var provider: String? = null, var cp: String? = null)
