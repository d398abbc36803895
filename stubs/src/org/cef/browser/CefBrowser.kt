// Stand-in for IntelliJ IDEA's JCEF browser: the CefBrowser handle that runs JavaScript in the page (see JBCefBrowser).
package org.cef.browser

interface CefBrowser {
    /** Runs [code] in the page once it has loaded; [url] and [line] only label errors. */
    fun executeJavaScript(code: String, url: String, line: Int)
}
