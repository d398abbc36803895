// Stand-in for IntelliJ IDEA: com.intellij.openapi.diagnostic.Logger (prints to stderr).
package com.intellij.openapi.diagnostic

abstract class Logger {
    abstract fun warn(message: String)

    companion object {
        @JvmStatic
        fun getInstance(cl: Class<*>): Logger = object : Logger() {
            override fun warn(message: String) = System.err.println("WARN [${cl.simpleName}] $message")
        }
    }
}
