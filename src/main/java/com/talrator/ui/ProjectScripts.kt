/*
 * Looks for marker files in the top level of a project directory and builds a newline-joined list
 * of run commands, one line per ecosystem it finds. Several ecosystems can match at once, and each
 * one adds its own line. Some files are read as text to pull out package scripts, Spring Boot use
 * or Make targets. If nothing matches, a fallback message is returned instead.
 */
package com.talrator.ui

import java.io.File

/** Proje SCRIPT SÖZLÜĞÜ: proje dosyalarını tara, projeye uygun çalıştırma komutlarını listele. */
object ProjectScripts {

    fun detect(baseDir: String): String {
        val base = File(baseDir)
        val out = ArrayList<String>()

        // Node / npm / pnpm / yarn / bun / React Native
        if (base.has("package.json")) {
            // Lockfiles are checked in this order, so pnpm wins over yarn and yarn over bun; with
            // none present the result is npm.
            val pm = when { base.has("pnpm-lock.yaml") -> "pnpm"; base.has("yarn.lock") -> "yarn"; base.has("bun.lockb") -> "bun"; else -> "npm" }
            val txt = base.read("package.json")
            // The first regex takes the body of `"scripts": {` up to the first closing brace. The
            // second regex pulls out `"name": "value"` pairs and allows escaped quotes in values.
            // For example, `{"dev": "vite", "test": "vitest"}` yields (dev, vite) and (test,
            // vitest).
            val scripts = Regex("\"scripts\"\\s*:\\s*\\{([^}]*)\\}").find(txt)?.groupValues?.get(1).orEmpty()
                .let { Regex("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(it).map { m -> m.groupValues[1] to m.groupValues[2] }.toList() }
            // At most 15 scripts are listed, each command cut to 60 characters. npm needs `npm
            // run` before the script name, while the others call it directly, as in "pnpm dev →
            // vite".
            out += "Node ($pm): " + (if (scripts.isEmpty()) "script yok" else scripts.take(15).joinToString("; ") { "${if (pm == "npm") "npm run" else pm} ${it.first} → ${it.second.take(60)}" })
            // This is a plain substring test for the quoted name anywhere in package.json, not
            // only in its dependency sections.
            if (txt.contains("\"react-native\"")) {
                out += "React Native: iOS `npx react-native run-ios`, Android `npx react-native run-android`, Metro `$pm start`" +
                    (if (base.has("ios")) "; iOS için önce `cd ios && pod install`" else "")
            }
            if (!base.has("node_modules")) out += "node_modules yok → önce `$pm install`"
        }
        // Gradle / Maven / Make
        if (base.has("gradlew") || base.has("build.gradle") || base.has("build.gradle.kts")) {
            // `read` returns an empty string for a missing file, so both build files can be
            // checked without testing whether each exists.
            val boot = base.read("build.gradle").contains("spring-boot") || base.read("build.gradle.kts").contains("spring-boot")
            out += "Gradle: `./gradlew build`, `./gradlew test`" + (if (boot) ", `./gradlew bootRun`" else "") + ", `./gradlew tasks`"
        }
        if (base.has("pom.xml")) out += "Maven: `mvn -q test`, `mvn package`" + (if (base.read("pom.xml").contains("spring-boot")) ", `mvn spring-boot:run`" else "")
        if (base.has("Makefile")) {
            // Only lines that start with a name followed by a colon count as targets. Names
            // starting with a dot, such as `.PHONY`, are dropped, duplicates are removed, and at
            // most 12 are kept.
            val targets = Regex("^([A-Za-z0-9_.-]+):", RegexOption.MULTILINE).findAll(base.read("Makefile")).map { it.groupValues[1] }.filter { !it.startsWith(".") }.distinct().take(12).toList()
            if (targets.isNotEmpty()) out += "Make: " + targets.joinToString(", ") { "make $it" }
        }
        // Python / Django / Rust / Go / Flutter / Swift / Docker
        if (base.has("manage.py")) out += "Django: `python manage.py runserver`, `python manage.py test`"
        // The pip step appears only when requirements.txt exists; `pytest` is always listed, and
        // `main.py` and `app.py` add run commands when present.
        if (base.has("pyproject.toml") || base.has("requirements.txt")) out += "Python: " + (if (base.has("requirements.txt")) "`pip install -r requirements.txt`, " else "") + "`pytest`" + (if (base.has("main.py")) ", `python main.py`" else "") + (if (base.has("app.py")) ", `python app.py`" else "")
        if (base.has("Cargo.toml")) out += "Rust: `cargo run`, `cargo test`, `cargo build`"
        if (base.has("go.mod")) out += "Go: `go run .`, `go test ./...`, `go build ./...`"
        if (base.has("pubspec.yaml")) out += "Flutter: `flutter run`, `flutter test`"
        if (base.has("Package.swift")) out += "Swift: `swift build`, `swift test`"
        if (base.has("docker-compose.yml") || base.has("docker-compose.yaml") || base.has("compose.yaml")) out += "Docker: `docker compose up`, `docker compose logs -f`"
        if (base.has(".git")) out += "Git/GitHub: `git status`, `git add -A && git commit -m \"…\"`, `git push`, `gh pr create` (github aracı)"

        return if (out.isEmpty()) "(tanınan bir proje türü bulunamadı; run_command ile elle dene)" else out.joinToString("\n")
    }

    private fun File.has(n: String) = File(this, n).exists()
    /**
     * Any read failure gives an empty string, so every `contains` check on that file is false.
     */
    private fun File.read(n: String) = try { File(this, n).readText() } catch (e: Exception) { "" }
}
