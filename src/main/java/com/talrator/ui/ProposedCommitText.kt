/*
 * Fills a message object with a proposed commit message inside a code fence, sets the provider to
 * "Commit" and attaches an edits array.
 */
package com.talrator.ui

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** Önerilen commit mesajını koyar. */
private class ProposedCommitText(private val msg: String) : (JsonObject) -> Unit {
    override fun invoke(json: JsonObject) {
        json.addProperty("text", "Önerilen commit mesajı:\n\n```\n" + msg + "\n```\nCommit penceresinde ✨ düğmesi mesajı doğrudan kutuya yazar.")
        json.addProperty("provider", "Commit")
        // The edits array is always empty, so this message never lists any edits.
        json.add("edits", JsonArray())
    }
}
