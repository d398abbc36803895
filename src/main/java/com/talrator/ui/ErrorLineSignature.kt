/*
 * Joins line and message, untruncated, as "line:message", e.g. (3, "x") gives "3:x".
 */
package com.talrator.ui

internal val ErrorLineSignature: (Pair<Int, String>) -> CharSequence = { "${it.first}:${it.second}" }
