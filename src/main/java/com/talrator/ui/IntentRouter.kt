/*
 * Sorts a user message into CHAT, ASK or TASK by trying regex checks in a fixed order, then
 * derives everything else for that turn from the result. The caller passes the previous turn's
 * intent back into classify, so a bare confirmation after a question can escalate to TASK.
 * toolsFor, maxRounds and hint each map the same intent to the tool list, round cap and appended
 * reminder text.
 */
package com.talrator.ui

import com.google.gson.JsonArray

/**
 * Kullanıcı mesajını niyet kategorisine ayırır ve her tur için:
 *   - araç kümesini (sohbet=yok, soru=yalnız-okuma, iş=tam araç seti + MCP)
 *   - tur-başı tavsiye gömüsünü (sohbete eklenen [TUR: …] satırı)
 *   - ajan döngü üst sınırını
 */
object IntentRouter {
    /**
     * One case-insensitive flag shared by every pattern below.
     */
    private val I = RegexOption.IGNORE_CASE
    /**
     * Anchored at the start, and the trailing letter lookahead stops a greeting matching the front
     * of a longer word, e.g. "hi" does not match in "hint".
     */
    private val GREET = Regex(
        "^\\s*(selam(lar|ün)?|slm|merhaba(lar)?|mrb|hey+|hi+|hello|yo|naber|nbr|nasılsın|nasilsin|nasılsınız|" +
            "günaydın|gunaydin|iyi (akşamlar|aksamlar|geceler|günler|gunler)|tünaydın|hoş ?geldin|teşekkür(ler| ederim)?|" +
            "tesekkur(ler)?|sağ ?ol|sagol|eyvallah|tşk|tamam|tamamdır|olur|peki|süper|harika|güzel|anladım|anladim|ok(ay)?|" +
            "thanks?( you)?|thx|good (morning|evening|night)|what'?s up|how are you|bye|görüşürüz|hoşça ?kal)(?![\\p{L}])", I
    )
    private val ABOUT_BOT = Regex(
        "^\\s*(sen kimsin|kimsin|adın ne|adin ne|ne yapabilirsin|neler yapabilirsin|nasıl çalışıyorsun|" +
            "who are you|what can you do|what'?s your name)(?![\\p{L}])", I
    )
    /**
     * Anchored at both ends, so the whole message must be only a confirmation, optionally followed
     * by dots or exclamation marks.
     */
    private val CONFIRM = Regex(
        "^\\s*(evet|e+vet|tabii?|tabi|olur|uygula|yap|yapalım|yapalim|devam( et)?|başla|basla|tamam( yap| uygula| devam)?|" +
            "onaylıyorum|go ahead|yes|yep|do it|apply|proceed|continue)\\s*[.!]*\\s*$", I
    )
    /**
     * A question mark anywhere is enough to count as a question.
     */
    private val QUESTION = Regex(
        "(\\?|(?<![\\p{L}])(nedir|nasıl|nasil|neden|niçin|niye|ne demek|ne yap\\p{L}*|ne işe|ne ise|neler|ne var|farkı|" +
            "hangisi|nerede|kim|ne zaman|what|how|why|where|which|explain|show|list|summari[sz]e|review)(?![\\p{L}])|" +
            "açıkla|acikla|anlat|özetle|ozetle|incele|göster|goster|listele)", I
    )
    /**
     * Several Turkish stems must be followed by whitespace, end of text or a listed suffix, and
     * the English verbs need word boundaries, so longer unrelated words are not taken as commands.
     */
    private val ACTION = Regex(
        "(oluştur|olustur|yarat|yaz(\\s|$|ın|sana)|yazar m\u0131s\u0131n|ekle(\\s|$|yin)|düzelt|duzelt|değiştir|degistir|güncelle|guncelle|" +
            "sil(\\s|$)|kald\u0131r|kaldir|çalışt\u0131r|calistir|derle|test et|kur(\\s|$)|yükle|indir|taş\u0131|tasi|kopyala|" +
            "yeniden adland\u0131r|refactor|uygula|entegre et|\\b(fix|add|create|write|implement|delete|remove|run|build|" +
            "install|update|rename|migrate|generate|make|set up|deploy)\\b)", I
    )
    /**
     * Signals code context: fences, file extensions, call-like "name()", the words
     * class/function/import, or a slash-enclosed path segment such as "/src/".
     */
    private val CODE_HINT = Regex(
        "(```|\\.(java|kt|ts|tsx|js|jsx|py|go|rs|cs|cpp|c|h|php|rb|swift|xml|json|yml|yaml|gradle|sql|html|css|md)\\b|" +
            "[A-Za-z_]\\w*\\(\\)|\\bclass\\b|\\bfunction\\b|\\bimport\\b|[\\\\/]\\w+[\\\\/])", I
    )

    fun classify(text: String, hasAttach: Boolean, prev: Intent?): Intent {
        val t = text.trim()
        // Blank or whitespace-only input never reaches the agent.
        if (t.isEmpty()) return Intent.CHAT
        // Öneriye "evet/tamam/uygula" demek → bir önceki soru artık iş olmuştur.
        if (CONFIRM.containsMatchIn(t) && prev == Intent.ASK) return Intent.TASK
        // Kısa selamlaşma / hal-hatır = sohbet.
        if (!hasAttach && t.length <= 80 && (GREET.containsMatchIn(t) || ABOUT_BOT.containsMatchIn(t))
            && !CODE_HINT.containsMatchIn(t) && !ACTION.containsMatchIn(GREET.replaceFirst(t, ""))
        ) return Intent.CHAT
        // Çok kısa (en çok 10 karakter) ve bağlamsız → sohbet say, ajana gönderme.
        if (!hasAttach && t.length <= 10 && !CODE_HINT.containsMatchIn(t) &&
            !ACTION.containsMatchIn(t) && !QUESTION.containsMatchIn(t)
        ) return Intent.CHAT
        // Reached only when the earlier gates failed: a greeting whose remainder, after the first
        // greeting match is removed, still holds an action verb (e.g. "selam, fix the build") gets
        // here and is judged on its full text.
        val q = QUESTION.containsMatchIn(t)
        val a = ACTION.containsMatchIn(t)
        return when {
            a && !q -> Intent.TASK
            // An action phrased as a how-to stays ASK unless it also ends in a bare imperative:
            // "nasıl test yazılır?" gives ASK, while a message ending in "düzelt." gives TASK.
            a && q -> if (HOW_TO.containsMatchIn(t) && !BARE_ACT.containsMatchIn(t)) Intent.ASK else Intent.TASK
            else -> Intent.ASK
        }
    }

    // "nasıl yazılır/eklenir/yapılır/yaz" gibi eğitici soruları iş sanma.
    private val HOW_TO = Regex("\\b(nas\u0131l|nasil|how)\\b.{0,30}(yaz|ekle|yap|kur|olu\u015ftur|olustur|write|add|do|set up|create)", I)
    /**
     * A verb stem followed only by optional spaces and then the end, "." or "!", i.e. a trailing
     * command.
     */
    private val BARE_ACT = Regex("(ekle|d\u00fczelt|olu\u015ftur|yaz|sil)\\s*(?:\$|[.!])", I)

    /** Yalnız okuma/arama araçları (ASK). */
    private val READ_ONLY = setOf(
        "list_dir", "project_map", "find_symbol", "file_outline", "find_references",
        "code_search", "read_file", "search_web", "fetch_url", "mcp_status",
        "problems", "git", "project_scripts", "process_output"
    )
    /**
     * Built once on first use by keeping AgentTools entries whose function.name is in READ_ONLY;
     * entries without a name yield null and are skipped.
     */
    private val readOnlyTools: JsonArray by lazy {
        JsonArray().apply {
            for (e in AgentTools.tools) {
                val n = e.asJsonObject.getAsJsonObject("function")?.get("name")?.asString
                if (n in READ_ONLY) add(e)
            }
        }
    }

    /** Niyete göre "tools" alanı. null → sohbet (düz metin yanıt). */
    fun toolsFor(i: Intent, agent: Boolean): JsonArray? {
        // With the agent off, every intent gets a plain-text reply without tools.
        if (!agent || i == Intent.CHAT) return null
        if (i == Intent.ASK) return readOnlyTools
        // TASK → tam araç seti + toplam 120'ye sığan MCP araçları.
        val out = JsonArray()
        out.addAll(AgentTools.tools)
        val mcp = McpHub.toolsJson()
        // Caps the combined list at 120: with 100 built-in tools and 40 MCP tools only the first
        // 20 MCP tools are added; if the built-ins already reach 120 the range is empty and none
        // are added.
        for (k in 0 until minOf(mcp.size(), 120 - AgentTools.tools.size())) out.add(mcp[k])
        return out
    }

    /**
     * Caps the agent loop per intent; more rounds for heavier work.
     */
    fun maxRounds(i: Intent): Int = when (i) {
        Intent.CHAT -> 1   // araç yok; tek tur
        Intent.ASK -> 6
        Intent.TASK -> 14
    }

    /** Tur-başı sistem hatırlatması (sohbete eklenir). Kısa, dil-duyarlı. */
    fun hint(i: Intent, lang: String): String {
        // Only exactly "en" picks English; any other value yields the Turkish text.
        val en = lang == "en"
        return when (i) {
            Intent.CHAT -> if (en) "\n\n[TURN MODE: small talk — answer briefly, call NO tools.]"
            else "\n\n[MESAJ TÜRÜ: sohbet — kısa cevap ver, HİÇBİR araç çağırma.]"
            // The ASK reminder asks the model to offer applying a change, and a bare yes to that
            // offer is turned into TASK by classify through prev.
            Intent.ASK -> if (en) "\n\n[TURN MODE: question — you may use read-only tools sparingly (search/read the few relevant files). Do NOT modify files or run commands; if a change is needed, describe it and ask \"Shall I apply it?\".]"
            else "\n\n[MESAJ TÜRÜ: soru — gerekirse yalnızca okuma/arama araçlarını az ve hedefli kullan (ilgili birkaç dosya). Dosya DEĞİŞTİRME, komut ÇALIŞTIRMA; değişiklik gerekiyorsa açıkla ve \"Uygulayayım mı?\" diye sor.]"
            Intent.TASK -> if (en) "\n\n[TURN MODE: task — the user asked for work. Find the relevant files first, make minimal edits, verify when possible, then summarize in 2-4 sentences.]"
            else "\n\n[MESAJ TÜRÜ: iş — kullanıcı iş istedi. Önce ilgili dosyaları bul, en küçük değişikliği yap, mümkünse doğrula, sonunda 2-4 cümleyle özetle.]"
        }
    }
}
