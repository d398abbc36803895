// Stand-in for IntelliJ IDEA: com.intellij.openapi.project (Project, ProjectManager).
package com.intellij.openapi.project

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

abstract class Project {
    abstract fun getBasePath(): String?

    @get:JvmName("basePathProp")
    val basePath: String? get() = getBasePath()

    abstract val isDisposed: Boolean

    /** Per-project services of the stand-in (FileEditorManager, ToolWindowManager, …), made on first use. */
    internal val services = ConcurrentHashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    internal fun <T : Any> service(c: Class<T>, make: () -> T): T = services.computeIfAbsent(c) { make() } as T
}

private class ProjectImpl(private val dir: File) : Project() {
    @Volatile var closed = false
    override fun getBasePath(): String = dir.absolutePath
    override val isDisposed: Boolean get() = closed
    override fun toString() = "Project(${dir.name})"
}

abstract class ProjectManager {
    abstract val openProjects: Array<Project>

    companion object {
        private val instance = object : ProjectManager() {
            override val openProjects: Array<Project> get() = projects.toTypedArray()
        }
        private val projects = CopyOnWriteArrayList<Project>()

        @JvmStatic
        fun getInstance(): ProjectManager = instance

        /** Opens the folder as a project (the host calls this). */
        internal fun open(dir: File): Project = ProjectImpl(dir.absoluteFile).also { projects += it }

        // Closing only sets the flag and drops the project from the list; the services it made
        // stay in its map, where IntelliJ disposes them with the project.
        internal fun close(p: Project) {
            (p as? ProjectImpl)?.closed = true
            projects -= p
        }
    }
}
