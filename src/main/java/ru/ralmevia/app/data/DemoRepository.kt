/*
 * Serves the app's screens from in-memory data: each call builds and returns new values, and the
 * class holds no mutable state, so calls can come in any order. Login builds a session whose
 * verifier and challenge come from Rules, and polling that session returns Confirmed at once, with
 * tokens made from random UUIDs. Pricing maps an operation kind to a fixed cost and checks it
 * against 150.0, the balance bootstrap puts in the wallet. Operation calls return Operation
 * records with new op_ ids, and the catalog, chat, music, voice, ledger, support and works lists
 * are fixed, with works narrowed by a WorksFilter.
 */
package ru.ralmevia.app.data

import java.util.UUID

import ru.ralmevia.app.domain.Rules
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.ChatMessage
import ru.ralmevia.app.model.Conversation
import ru.ralmevia.app.model.LedgerEntry
import ru.ralmevia.app.model.ModelInfo
import ru.ralmevia.app.model.Operation
import ru.ralmevia.app.model.Quote
import ru.ralmevia.app.model.SupportMessage
import ru.ralmevia.app.model.SupportTicket
import ru.ralmevia.app.model.TopupTicket
import ru.ralmevia.app.model.Voice
import ru.ralmevia.app.model.VoiceEnrollment
import ru.ralmevia.app.model.Wallet
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.WorksFilter

/**
 * Демо-репозиторий с фиксированными тестовыми данными.
 */
class DemoRepository(val demoMode: Boolean = true) {

    // ---------------- Сессия / авторизация ----------------

    data class LoginSession(
        val sessionId: String,
        val pollToken: String,
        val codeVerifier: String,
        val codeChallenge: String,
        val authUrl: String,
    )

    /**
     * Outcome of polling a login session. Because the class is sealed, a when over it must cover
     * all four cases, but checkLogin here only ever returns Confirmed.
     */
    sealed class LoginStatus {
        data object Pending : LoginStatus()
        data class Confirmed(val accessToken: String, val refreshToken: String) : LoginStatus()
        data class Rejected(val reason: String) : LoginStatus()
        data object Expired : LoginStatus()
    }

    /**
     * The wallet balance and the state balance both hold 150.0, so a change to one should be made to
     * the other.
     */
    fun bootstrap(): AppUiState = AppUiState(
        wallet = Wallet(balance = 150.0, reserved = 0.0),
        isAuthenticated = true,
        onboardingCompleted = true,
        balance = 150.0,
    )

    /**
     * The challenge is derived from the verifier first because the auth URL below also needs it.
     * The session id and the poll token are two separate random UUIDs.
     */
    fun startLogin(): LoginSession {
        val verifier = generateCodeVerifier()
        val challenge = generateCodeChallenge(verifier)
        // Only the first 16 characters of the challenge go into the start parameter of the auth
        // URL; take(16) returns the whole string if the challenge is shorter.
        return LoginSession(
            sessionId = UUID.randomUUID().toString(),
            pollToken = UUID.randomUUID().toString(),
            codeVerifier = verifier,
            codeChallenge = challenge,
            authUrl = "https://t.me/ExampleAssistant_bot?start=android_${challenge.take(16)}",
        )
    }

    /**
     * Опрос статуса сессии.
     */
    fun checkLogin(session: LoginSession): LoginStatus {
        // Demo делает confirm немедленно.
        return LoginStatus.Confirmed(
            accessToken = "demo_access_${UUID.randomUUID()}",
            refreshToken = "demo_refresh_${UUID.randomUUID()}",
        )
    }

    // ---------------- Чат ----------------

    fun chatModels(): List<ModelInfo> = listOf(
        ModelInfo("gpt-5", "GPT-5", "Самая мощная модель OpenAI", "pro", true, true, 10.0, 50.0),
        ModelInfo("gpt-5-mini", "GPT-5 Mini", "Быстрая и дешевая", "pro", false, false, 0.15, 0.60),
        ModelInfo("claude-sonnet-4.5", "Claude Sonnet 4.5", "Длинные тексты и анализ", "pro", true, true, 3.0, 15.0),
        ModelInfo("gemini-2.5-pro", "Gemini 2.5 Pro", "Большой контекст", "pro", true, true, 1.25, 10.0),
        ModelInfo("deepseek-v3", "DeepSeek V3", "Открытая модель, программирование", "pro", false, false, 0.27, 1.10),
    )

    /**
     * Ids run c1 to c3, but only c1 has its own thread in messages; c2 and c3 get the default
     * two-message thread.
     */
    fun conversations(): List<Conversation> = listOf(
        Conversation("c1", "Рецепт торта", "Возьмите 200 г муки...", "сегодня"),
        Conversation("c2", "Идея для стартапа", "Для MVP нужно...", "вчера"),
        Conversation("c3", "Перевод письма", "Dear Sir or Madam...", "3 дня назад"),
    )

    fun messages(conversationId: String): List<ChatMessage> = run {
        // Only the exact id c1 gets the four-message thread. Any other id, known or unknown, gets
        // the same two greetings. The third argument alternates true and false, with the user
        // speaking first.
        if (conversationId == "c1") listOf(
            ChatMessage("1", "Привет! Дай рецепт шоколадного торта.", true),
            ChatMessage("2", "Конечно! Вот пошаговый рецепт...", false),
            ChatMessage("3", "Можно заменить масло на маргарин?", true),
            ChatMessage("4", "Да, можно. Маргарин придаёт...", false),
        ) else listOf(
            ChatMessage("1", "Привет!", true),
            ChatMessage("2", "Привет! Чем помочь?", false),
        )
    }

    /**
     * Returns a single reply attributed to the model, never the user's message. Nothing is stored,
     * so a later messages call does not include it.
     */
    fun sendMessage(conversationId: String, text: String, modelId: String, web: Boolean): ChatMessage {
        val reply = buildString {
            append("Демо-ответ от модели $modelId на «$text»")
            // With web on, the first two URLs of fakeWebResults are joined with the default ", "
            // separator. For example, model m1 and text hi give the base sentence followed by both
            // URLs in parentheses.
            if (web) append(" (с web-поиском: ${fakeWebResults().take(2).joinToString()})")
        }
        // A new UUID is made on each call, so identical input still yields distinct message ids.
        return ChatMessage(UUID.randomUUID().toString(), reply, fromUser = false)
    }

    // ---------------- Веб ----------------

    fun fakeWebResults(): List<String> = listOf(
        "https://developer.android.com/guide/topics/manifest/queries-element",
        "https://developer.android.com/reference/android/content/Intent",
    )

    // ---------------- Каталог / стоимость ----------------

    data class CatalogFeature(val kind: String, val title: String, val description: String, val priceHint: String)

    /**
     * Each kind here is also a key in quote's when, and the hints agree with its costs:
     * image_generate 5, image_edit 4, studio_batch 15, music_generate 30. The tts_single hint is
     * per 1000 characters, while quote returns a flat 1.0.
     */
    fun catalogFeatures(): List<CatalogFeature> = listOf(
        CatalogFeature("image_generate", "Картинка", "Генерация по описанию", "5 монет"),
        CatalogFeature("image_edit", "Редактирование", "Изменить изображение", "4 монеты"),
        CatalogFeature("studio_batch", "Фотостудия", "Товар/портрет", "15 монет"),
        CatalogFeature("music_generate", "Музыка", "Песня с вокалом", "30 монет"),
        CatalogFeature("tts_single", "Озвучка", "Один голос", "1 ₽/1000 символов"),
    )

    /**
     * Предварительный расчёт стоимости операции.
     */
    fun quote(kind: String, params: Map<String, String>): Quote {
        // Демо — фиксированная оценка, params не учитываются.
        val cost = when (kind) {
            "image_generate" -> 5.0
            "image_edit" -> 4.0
            "studio_batch" -> 15.0
            "music_generate" -> 30.0
            "tts_single" -> 1.0
            "tts_dialog" -> 2.0
            "chat_turn" -> 0.05
            "music_extend" -> 12.0
            "music_cover" -> 22.0
            "voice_create" -> 50.0
            else -> 5.0
        }
        // The quote expires 300,000 ms after the current epoch time. hasEnoughBalance compares the
        // cost with a fixed 150.0, not a live balance. The highest listed cost is voice_create at
        // 50.0, so every kind passes, and unknown kinds fall to 5.0.
        return Quote(
            id = "q_${UUID.randomUUID()}",
            kind = kind,
            cost = cost,
            currency = "₽",
            expiresAt = System.currentTimeMillis() + 300_000L, // 5 минут
            description = "Стоимость операции $kind",
            hasEnoughBalance = cost <= 150.0,
        )
    }

    /**
     * Запуск операции по котировке.
     */
    fun submitOperation(quoteId: String): Operation {
        // Returns a new queued image_generate operation at progress 0 and cost 5.0 under a fresh
        // op_ id. The id is not stored anywhere, so pollOperation does not look it up.
        return Operation(
            id = "op_${UUID.randomUUID()}",
            kind = "image_generate",
            title = "Генерация картинки",
            status = "queued",
            progress = 0,
            cost = 5.0,
            startedAt = "сейчас",
        )
    }

    /**
     * Опрос прогресса операции.
     */
    fun pollOperation(opId: String): Operation {
        // The positional arguments follow the order named in submitOperation: id, kind, title,
        // status, progress, cost, startedAt. The given opId is echoed back, and progress is 75 on
        // every poll.
        return Operation(opId, "image_generate", "Генерация картинки", "running", 75, 5.0, "1 мин назад")
    }

    // ---------------- Генерации ----------------

    fun generateImage(prompt: String, model: String): Operation {
        // Same shape as submitOperation's result. The cost of 5.0 equals quote's image_generate
        // price.
        return Operation("op_${UUID.randomUUID()}", "image_generate", "Картинка", "queued", 0, 5.0, "сейчас")
    }

    fun generateMusic(prompt: String, lyrics: String, instrumental: Boolean): Operation {
        // The cost of 30.0 equals quote's music_generate price, whatever the lyrics or
        // instrumental flag.
        return Operation("op_${UUID.randomUUID()}", "music_generate", "Песня", "queued", 0, 30.0, "сейчас")
    }

    fun synthesize(text: String, voice: String): Operation {
        // The flat 1.0 equals quote's tts_single cost, so it does not depend on the text length.
        return Operation("op_${UUID.randomUUID()}", "tts_single", "Озвучка", "queued", 0, 1.0, "сейчас")
    }

    // ---------------- Музыка ----------------

    data class MusicPreset(val id: String, val name: String, val description: String)
    data class Lyrics(val id: String, val title: String, val preview: String, val createdAt: String)

    fun musicPresets(): List<MusicPreset> = listOf(
        MusicPreset("pop", "Поп", "Современная поп-музыка"),
        MusicPreset("rock", "Рок", "Энергичный рок"),
        MusicPreset("electronic", "Электроника", "EDM и танцевальная"),
        MusicPreset("jazz", "Джаз", "Импровизация и свинг"),
        MusicPreset("classical", "Классика", "Оркестровая музыка"),
        MusicPreset("hip-hop", "Хип-хоп", "Биты и рэп"),
    )

    fun lyricsHistory(): List<Lyrics> = listOf(
        Lyrics("l1", "Песня о лете", "Лето, солнце, море...", "вчера"),
        Lyrics("l2", "Баллада о пути", "Долог путь, но я иду...", "3 дня назад"),
    )

    // ---------------- Голоса ----------------

    fun voices(): List<Voice> = listOf(
        Voice("v1", "Анна", isOwn = false, isDefault = true, language = "ru"),
        Voice("v2", "Михаил", isOwn = false, isDefault = false, language = "ru"),
        Voice("v3", "Мария", isOwn = true, isDefault = false, language = "ru"),
    )

    /**
     * The single enrollment has status ready and shares its name with v3, the only voice that
     * voices marks as isOwn.
     */
    fun voiceEnrollments(): List<VoiceEnrollment> = listOf(
        VoiceEnrollment("ve1", "Мария", "ready", true, "asset_1"),
    )

    // ---------------- Баланс / операции ----------------

    suspend fun ledger(): List<LedgerEntry> {
        /**
         * Amounts are signed, with top-ups positive and debits negative. Summing these entries
         * gives 100 - 5 - 30 = 65.0.
         */
        return listOf(
            LedgerEntry("le1", 100.0, "topup", "Пополнение картой", "вчера"),
            LedgerEntry("le2", -5.0, "debit", "Генерация картинки", "сегодня"),
            LedgerEntry("le3", -30.0, "debit", "Песня «Лето»", "вчера"),
        )
    }

    fun topupTickets(): List<TopupTicket> = listOf(
        TopupTicket("t1", 100.0, "pending", "вчера", "Пополнить на 100 рублей"),
    )

    // ---------------- Поддержка ----------------

    fun supportTickets(): List<SupportTicket> = listOf(
        SupportTicket("st1", "Не пришёл результат", "open", "сегодня", "Здравствуйте, генерация..."),
        SupportTicket("st2", "Вопрос по оплате", "closed", "вчера", "Спасибо за ответ!"),
    )

    suspend fun supportMessages(ticketId: String): List<SupportMessage> {
        // The same three messages come back for every ticketId. Only sm2 has the third argument
        // true, which marks it as the user's side.
        return listOf(
            SupportMessage("sm1", "Здравствуйте! Чем можем помочь?", false, "вчера"),
            SupportMessage("sm2", "У меня вопрос по работе приложения.", true, "вчера"),
            SupportMessage("sm3", "Уточните, пожалуйста, что именно не работает?", false, "сегодня"),
        )
    }

    /**
     * Each call creates a new pending ticket with a t_ plus UUID id. The amount is passed through
     * as given, so zero or negative values are kept.
     */
    fun createTopupTicket(amount: Double, comment: String): TopupTicket =
        TopupTicket("t_${UUID.randomUUID()}", amount, "pending", "сейчас", comment)

    // ---------------- Работы ----------------

    fun works(filter: WorksFilter): List<WorkItem> {
        // The list is rebuilt on each call. w2 is the only item that sets favorite = true.
        val all = listOf(
            WorkItem("w1", "Картинка «Кот в космосе»", "image", "сегодня", "готово", cost = 5.0),
            WorkItem("w2", "Песня «Лето»", "music", "вчера", "готово", favorite = true, cost = 30.0),
            WorkItem("w3", "Озвучка статьи", "tts", "вчера", "готово", cost = 1.0),
            WorkItem("w4", "Портрет для резюме", "studio", "3 дня назад", "готово", cost = 12.0),
        )
        // This when has no else branch and covers every WorksFilter value, so adding a new value
        // stops compilation here until a branch is written.
        return when (filter) {
            // IMAGE yields only w1. The studio item w4 appears only under ALL.
            WorksFilter.IMAGE -> all.filter { it.kind == "image" }
            WorksFilter.MUSIC -> all.filter { it.kind == "music" }
            // VOICE matches kind tts, not voice, which here yields only w3.
            WorksFilter.VOICE -> all.filter { it.kind == "tts" }
            // FAVORITES yields only w2, because that is the one item built with favorite set.
            WorksFilter.FAVORITES -> all.filter { it.favorite }
            WorksFilter.ALL -> all
        }
    }

    /**
     * A single running operation at 45 progress, apart from the 75 that pollOperation reports.
     */
    fun activeOperations(): List<Operation> = listOf(
        Operation("op1", "image_generate", "Генерация картинки", "running", 45, 5.0, "1 мин назад"),
    )

    // ============================================================
    // PKCE
    // ============================================================

    private fun generateCodeVerifier(): String = Rules.verifier()

    /**
     * The challenge must come from the same verifier that startLogin stores in the session, so
     * both are built together there before the LoginSession is created.
     */
    private fun generateCodeChallenge(verifier: String): String = Rules.challenge(verifier)
}
