// Stand-in for IntelliJ IDEA: com.intellij.ide.passwordSafe.PasswordSafe (a store readable only by the user, under the config path).
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.openapi.application.PathManager
import java.io.File
import java.util.Properties

abstract class PasswordSafe {
    abstract fun getPassword(attributes: CredentialAttributes): String?
    abstract fun setPassword(attributes: CredentialAttributes, value: String?)

    companion object {
        @JvmStatic
        val instance: PasswordSafe by lazy { FileSafe(File(PathManager.getConfigPath(), "options/passwords.properties")) }
    }

    /**
     * Passwords sit as plain text in a properties file, unlike the platform, which keeps them in
     * the system keychain or an encrypted KeePass database.
     */
    private class FileSafe(private val file: File) : PasswordSafe() {
        private val props = Properties().apply { if (file.isFile) file.inputStream().use { load(it) } }

        override fun getPassword(attributes: CredentialAttributes): String? = synchronized(props) { props.getProperty(attributes.serviceName) }

        override fun setPassword(attributes: CredentialAttributes, value: String?) = synchronized(props) {
            if (value == null) props.remove(attributes.serviceName) else props.setProperty(attributes.serviceName, value)
            file.parentFile.mkdirs()
            if (!file.exists()) { file.createNewFile(); file.setReadable(false, false); file.setReadable(true, true); file.setWritable(false, false); file.setWritable(true, true) }
            file.outputStream().use { props.store(it, null) }
        }
    }
}
