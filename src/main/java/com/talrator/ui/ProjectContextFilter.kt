/*
 * Keeps a file only when its bare name, not its path, is absent from skip.
 */
package com.talrator.ui

import java.io.File

/** Bağlam ağacında atlanacak adları eler. */
internal class ProjectContextFilter(private val skip: Set<String>) : Function1<File, Boolean> {
    override fun invoke(f: File): Boolean = f.name !in skip
}
