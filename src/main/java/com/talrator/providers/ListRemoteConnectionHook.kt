/*
 * A connection hook that leaves the HttpURLConnection unchanged and adds no headers.
 */
package com.talrator.providers

import java.net.HttpURLConnection

internal object ListRemoteConnectionHook : (HttpURLConnection) -> Unit {
    override fun invoke(c: HttpURLConnection) {
        // No extra headers
    }
}
