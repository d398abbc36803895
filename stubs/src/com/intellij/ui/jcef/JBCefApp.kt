// Stand-in for IntelliJ IDEA's JCEF browser: JBCefApp, backed here by JavaFX WebView.
package com.intellij.ui.jcef

class JBCefApp private constructor() {
    companion object {
        /** True unless -Dide.browser.jcef.enabled=false (then the plug-in uses its Swing chat). */
        @JvmStatic
        fun isSupported(): Boolean = System.getProperty("ide.browser.jcef.enabled") != "false"
    }
}
