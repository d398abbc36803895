package com.talrator.ui

import com.talrator.ui.SmartApply.Plan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SmartApplyTest {
    private val file = """
        |class A {
        |    fun one(): Int {
        |        return 1
        |    }
        |
        |    fun two(): Int {
        |        return 2
        |    }
        |}
        |""".trimMargin()

    @Test
    fun snippetReplacesTheMatchingFunction() {
        val plan = SmartApply.plan(file, "```kotlin\nfun two(): Int {\n    val x = 20\n    return x\n}\n```")
        plan as Plan.Region
        assertEquals(5 to 7, plan.startLine to plan.endLine)
        assertEquals("    fun two(): Int {\n        val x = 20\n        return x\n    }", plan.replacement)
        assertEquals(file.replace("        return 2\n", "        val x = 20\n        return x\n"), SmartApply.apply(file, plan))
    }

    @Test
    fun oneLineDeclarationIsReplacedWithoutTheFunctionAfterIt() {
        val calc = "class Calc {\n    fun add(a: Int, b: Int) = a + b\n    fun mul(a: Int, b: Int): Int {\n        return a * b\n    }\n}\n"
        val plan = SmartApply.plan(calc, "fun add(a: Int, b: Int): Int {\n    return a + b\n}")
        assertEquals(
            "class Calc {\n    fun add(a: Int, b: Int): Int {\n        return a + b\n    }\n    fun mul(a: Int, b: Int): Int {\n        return a * b\n    }\n}\n",
            SmartApply.apply(calc, plan))
        // As the last member, it ends before the class's closing brace.
        val last = "class Calc {\n    fun add(a: Int, b: Int) = a + b\n}\nclass B {\n    fun x() {\n    }\n}"
        assertEquals(Plan.Region(1, 1, "    fun add(a: Int, b: Int): Int {\n        return a + b\n    }"),
            SmartApply.plan(last, "fun add(a: Int, b: Int): Int {\n    return a + b\n}"))
        // A nested declaration does not end the one around it.
        val py = "def outer():\n    x = 1\n    def inner():\n        return x\n    return inner\n\ndef other():\n    a = 1\n    b = 2\n    c = 3\n    return a + b + c\n"
        assertEquals(0 to 4, (SmartApply.plan(py, "def outer():\n    x = 2\n    def inner():\n        return x\n    return inner()") as Plan.Region).let { it.startLine to it.endLine })
    }

    @Test
    fun wholeFileAndUnplaceableSnippets() {
        assertEquals(Plan.Full("x = 1\n"), SmartApply.plan("", "x = 1"))
        // Same text apart from whitespace is written as the whole file.
        val full = SmartApply.plan(file, file.replace("    ", "  "))
        assertTrue(full is Plan.Full && full.content.startsWith("class A {\n  fun one()"), full.toString())
        assertTrue(SmartApply.plan(file, "fun two(): Int {\n    // ... mevcut kod\n}") is Plan.Merge)
        assertTrue(SmartApply.plan(file, "fun three() {\n}") is Plan.Merge)
        assertNull(SmartApply.apply(file, Plan.Merge("x")))
    }

    @Test
    fun searchReplaceBlocksAreParsedInOrder() {
        val reply = "<<<<<<< SEARCH\na\n=======\nb\n>>>>>>> REPLACE\ntext\n<<<<<<< SEARCH\nc\n=======\nd\n>>>>>>> REPLACE"
        assertEquals(listOf("a" to "b", "c" to "d"), SmartApply.parseSearchReplace(reply))
        assertTrue(SmartApply.parseSearchReplace("NOCHANGE").isEmpty())
    }
}
