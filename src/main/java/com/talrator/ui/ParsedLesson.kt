/*
 * Immutable value holding a lesson's kind, scope and text strings.
 */
package com.talrator.ui

data class ParsedLesson(val kind: String, val scope: String, val text: String)
