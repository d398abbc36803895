// Stand-in for IntelliJ IDEA: com.intellij.credentialStore (CredentialAttributes, generateServiceName).
package com.intellij.credentialStore

class CredentialAttributes(internal val serviceName: String)

fun generateServiceName(subsystem: String, key: String): String = "$subsystem — $key"
