package com.talrator.ui

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class SecretsTest {
    @Test
    fun redactsKnownTokensAndAssignments() {
        val gh = "ghp_" + "a1".repeat(18)
        val (t, n) = Secrets.redact(
            "key=$gh\naws AKIAABCDEFGHIJKLMNOP\nAuthorization: Bearer abcdefghijklmnopqrstuvwxyz\n" +
            "https://bob:hunter22@host/x\napi_key = \"abcdefghijklmn\"\nDB_PASSWORD=longvalue1234\nTOKEN=short")
        assertEquals(
            "key=<GİZLİ:github-token>\naws <GİZLİ:aws-anahtarı>\nAuthorization: Bearer <GİZLİ:token>\n" +
            "https://bob:<GİZLİ>@host/x\napi_key = \"<GİZLİ>\"\nDB_PASSWORD=<GİZLİ>\nTOKEN=short", t)
        assertEquals(6, n)
        assertEquals("plain text" to 0, Secrets.redact("plain text"))
    }

    @Test
    fun redactJsonMasksStringValuesAndCounts() {
        Secrets.takeRedactions()
        val key = "sk-" + "x".repeat(24)
        val out = Secrets.redactJson("""{"messages":[{"content":"use $key"}],"image":"data:image/png;base64,$key","n":1}""")
        assertEquals("""{"messages":[{"content":"use <GİZLİ:api-anahtarı>"}],"image":"data:image/png;base64,$key","n":1}""", out)
        assertEquals(1, Secrets.takeRedactions())
        assertEquals(0, Secrets.takeRedactions())
    }

    @Test
    fun sensitivePathsAndCommands() {
        assertTrue(Secrets.isSensitivePath("/p/.env"))
        assertTrue(Secrets.isSensitivePath("/home/u/.ssh/id_rsa"))
        assertFalse(Secrets.isSensitivePath("/p/src/Main.kt"))
        assertTrue(Secrets.commandTouchesSecret("cat .env"))
        assertFalse(Secrets.commandTouchesSecret("ls src"))
        // .apexignore: "**/" before a name also matches that name at the root, as in gitignore.
        val root = Files.createTempDirectory("ignore").toFile().apply { File(this, ".apexignore").writeText("**/notlar.txt\n") }
        assertTrue(Secrets.isSensitivePath(File(root, "notlar.txt").path, root.path))
        assertTrue(Secrets.isSensitivePath(File(root, "a/notlar.txt").path, root.path))
        assertFalse(Secrets.isSensitivePath(File(root, "a/notlar.md").path, root.path))
    }
}
