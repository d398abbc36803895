/*
 * Lists the three kinds a request can be classified into.
 */
package com.talrator.ui

/** İstek niyeti sınıfları. */
enum class Intent {
  CHAT,
  ASK,
  TASK
}
