/*
 * Connects the UI to BackendRepository through one AppUiState held in a MutableStateFlow and
 * exposed read-only as state. Each user action either edits that state directly or launches a
 * coroutine in viewModelScope that calls the repository and merges the result back with
 * _state.update. The sign-in paths end in bootstrap, which loads the account, catalogs, history
 * and wallet and starts a one-time update check. Generation flows (quote and confirm, editor
 * create, the advertising preview-approve-quote-confirm chain, image edits and speech) set
 * activeOperation and then hand off to pollOperationUntilDone, which refreshes the balance and, on
 * completion, the works list. The theme choice is stored in SharedPreferences, and a separate
 * diagnostics flow keeps the last twenty sign-in log lines.
 */
package ru.ralmevia.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.data.DialogTextParser
import ru.ralmevia.app.model.AdvertisingReference
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.ChatMessage
import ru.ralmevia.app.model.CreationType
import ru.ralmevia.app.model.Operation
import ru.ralmevia.app.model.SupportMessage
import ru.ralmevia.app.model.SupportTicket
import ru.ralmevia.app.model.ThemeMode
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.WorksFilter
import ru.ralmevia.app.model.isWorkHistoryTerminal
import ru.ralmevia.app.model.operationKindForWork
import ru.ralmevia.app.model.resultMimeTypeForWork
import ru.ralmevia.app.model.str
import ru.ralmevia.app.model.themeModeFromStoredName

/**
 * repo and appContext are internal, so other code in the same module can reach them. In this class
 * appContext is used only to open the preferences file.
 */
class ProductionAppViewModel(
    internal val repo: BackendRepository,
    internal val appContext: Context,
) : AppViewModel() {
    // Incremented per works request so that stale responses are ignored.
    private var worksRequestId = 0
    /**
     * compareAndSet in checkForUpdate flips this flag once, so the update check runs at most once
     * per view model. This holds even though bootstrap, which calls it, can be reached from init,
     * checkLogin and signInWithInitData.
     */
    private val updateCheckStarted = AtomicBoolean(false)
    /**
     * A private preferences file. The only key this class reads or writes is "theme_mode", which
     * is read for the initial state and written by setTheme.
     */
    private val appPreferences: SharedPreferences =
        appContext.getSharedPreferences("ralmevia_preferences", Context.MODE_PRIVATE)
    /**
     * The stored theme is read synchronously while the view model is constructed, so the very
     * first emitted state already carries it. All other fields start from the AppUiState defaults.
     */
    internal val _state = MutableStateFlow(
        AppUiState(
            activeTab = AppTab.HOME,
            themeMode = themeModeFromStoredName(appPreferences.getString("theme_mode", null)),
        )
    )
    /**
     * Read-only view for the UI. Every write goes through _state.update, which reruns its lambda
     * if another writer changed the value in between, so lambdas passed to it should only compute
     * a new state.
     */
    override val state: StateFlow<AppUiState> = _state.asStateFlow()

    /**
     * When the repository already reports a session, the state is marked authenticated and loading
     * starts immediately. Otherwise nothing happens until one of the sign-in methods succeeds.
     * _diagnostics is declared below this block and is initialised after it, so nothing reached
     * synchronously from here may call diag.
     */
    init {
        if (repo.isAuthenticated) {
            _state.update { it.copy(isAuthenticated = true) }
            bootstrap()
        }
    }

    /**
     * A bounded log shown to the user. Only diag writes to it, and it never holds more than twenty
     * lines.
     */
    private val _diagnostics = MutableStateFlow<List<String>>(emptyList())
    val diagnostics: StateFlow<List<String>> = _diagnostics.asStateFlow()

    /**
     * Does not sign in. It calls the unauthenticated "health" endpoint and puts a sign-in
     * instruction, including the returned "status" field, into errorMessage. A connection failure
     * replaces that text with the exception message. enterDemo routes here as well.
     */
    override fun signInWithTelegram() {
        viewModelScope.launch {
            try {
                val resp = repo.api.call("GET", "health", auth = false)
                _state.update {
                    it.copy(
                        errorMessage = "Откройте @RalmeVia_bot и нажмите /start android для входа. Health: ${resp.str("status")}",
                    )
                }
            } catch (error: Exception) {
                _state.update { it.copy(errorMessage = "Не удалось подключиться к серверу: ${error.message}") }
            }
        }
    }

    /**
     * Probes the authenticated "me" endpoint and ignores the response body. Any successful
     * response is taken as proof that the stored session works, so the state is marked
     * authenticated and bootstrap runs. Any exception shows the sign-in prompt instead.
     */
    override fun checkLogin() {
        viewModelScope.launch {
            try {
                repo.api.call("GET", "me")
                _state.update { it.copy(isAuthenticated = true) }
                bootstrap()
            } catch (error: Exception) {
                _state.update { it.copy(errorMessage = "Войдите через @RalmeVia_bot") }
            }
        }
    }

    /**
     * Each line gets an HH:mm:ss timestamp formatted in the US locale, is written to Logcat at
     * info level, and is appended to _diagnostics. takeLast(20) drops from the front: when a 21st
     * line arrives, the oldest line disappears.
     */
    private fun diag(tag: String, msg: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "$ts [$tag] $msg"
        Log.i("RalmeVia", line)
        _diagnostics.update { (it + line).takeLast(20) }
    }

    /**
     * The guard runs before the coroutine starts, so a call made after the state is authenticated
     * or ready is logged and ignored. initData itself is never logged, only its length.
     */
    fun signInWithInitData(initData: String) {
        diag("AUTH", "signInWithInitData called (${initData.length} chars)")
        if (_state.value.isAuthenticated || _state.value.ready) { diag("AUTH", "already authed, skip"); return }
        viewModelScope.launch {
            try {
                diag("AUTH", "POST /auth/telegram …")
                // The returned flag tells whether a welcome bonus was granted. It decides whether
                // errorMessage carries a bonus notice, so errorMessage here doubles as a general
                // user notice.
                val welcomeBonusGranted = repo.signInWithTelegram(initData)
                diag("AUTH", "200 OK, saved to Vault, bootstrapping…")
                _state.update {
                    it.copy(
                        isAuthenticated = true,
                        errorMessage = if (welcomeBonusGranted) {
                            "🎁 Приветственный бонус 50 ₽ начислен на баланс — спасибо, что с нами!"
                        } else {
                            // null clears any error left from an earlier failed attempt.
                            null
                        },
                    )
                }
                // bootstrap starts only after the state has been marked authenticated. A failure
                // inside bootstrap is reported through its own handler and does not reach the
                // catch below.
                bootstrap()
            } catch (error: Exception) {
                diag("AUTH", "ERROR: ${error.javaClass.simpleName}: ${error.message}")
                Log.e("RalmeVia", "signInWithInitData failed", error)
                _state.update { it.copy(errorMessage = "Ошибка входа: ${error.message}") }
            }
        }
    }

    /**
     * Only flips the flag locally. No repository call is made here, so whatever session the
     * repository holds is left as it is.
     */
    override fun cancelLogin() {
        _state.update { it.copy(isAuthenticated = false) }
    }

    override fun enterDemo() {
        signInWithTelegram()
    }

    /**
     * After the repository call, whether or not it succeeded, the whole state is replaced by a
     * fresh AppUiState on HOME. Cached messages, works, wallet, quote and any active operation are
     * dropped. themeMode takes the constructor default rather than the stored preference.
     */
    override fun signOut() {
        viewModelScope.launch {
            // A failed sign-out still resets the local state.
            runCatching { repo.signOut() }
            _state.update { AppUiState(AppTab.HOME, false) }
        }
    }

    override fun completeOnboarding() {
        _state.update { it.copy(onboardingCompleted = true) }
    }

    /**
     * Same effect as completeOnboarding. This class does not distinguish skipping from completing.
     */
    override fun skipOnboarding() {
        _state.update { it.copy(onboardingCompleted = true) }
    }

    // Loads the account data in the background; optional sections fall back to
    // empty or previous values, while a profile/bootstrap failure is reported as a whole.
    private fun bootstrap() {

        // Loading flags are raised before the coroutine starts so the UI can show progress at
        // once. Both the success branch and the failure branch lower them again.
        _state.update {
            it.copy(
                imageModelsLoading = true,
                imageModelsError = null,
                ttsVoicesLoading = true,
                ttsVoicesError = null,
                profileHistoryLoading = true,
            )
        }
        viewModelScope.launch {
            // profileInfo and bootstrap are not individually wrapped, so an exception from either
            // jumps to onFailure. The profileInfo result is discarded; here it only serves as an
            // early failure point. The later calls run one after another, so the total wait is the
            // sum of all of them.
            runCatching {
                // Сначала получаем информацию о профиле и bootstrap
                repo.profileInfo()
                val bootstrap = repo.bootstrap()

                // Each optional catalog is wrapped on its own and becomes an empty list on
                // failure, so one unavailable endpoint never cancels the others.
                val chatModels = runCatching { repo.chatModels() }.getOrElse { emptyList() }
                val chatHistory = runCatching { repo.chatHistory() }.getOrElse { emptyList() }
                val voices = runCatching { repo.myVoices() }.getOrElse { emptyList() }
                val works = runCatching { repo.history(WorksFilter.ALL) }.getOrElse { emptyList() }
                // Ledger, support and top-up keep the whole Result rather than just a list, so the
                // merge below can keep the old list and also expose the failure message.
                val ledger = runCatching { repo.ledger() }
                val support = runCatching { repo.supportTickets() }
                val topup = runCatching { repo.topupTickets() }
                val imageModels = runCatching { repo.imageModels() }.getOrElse { emptyList() }
                val ttsVoices = runCatching { repo.ttsVoices() }.getOrElse { emptyList() }

                // Merge rules: chat models, voices and works keep the previous values when the
                // fetch came back empty. imageModels and ttsVoices are replaced even when empty,
                // and their error text is set instead. selectedModelId is kept unless it is blank.
                // selectedImageModelId is replaced by the first image model whenever any model
                // arrived. recentWorks and activeOperationsCount come from the fresh list only: if
                // the works fetch failed, works keeps its old items while recentWorks becomes
                // empty and the count becomes 0.
                _state.update {
                    it.copy(
                        isAuthenticated = true,
                        ready = true,
                        balance = bootstrap.balance,
                        // Chat models
                        availableModels = chatModels.ifEmpty { it.availableModels },
                        selectedModelId = if (it.selectedModelId.isBlank())
                            chatModels.firstOrNull()?.id.orEmpty()
                        else it.selectedModelId,
                        isOnline = true,
                        // Image models
                        imageModels = imageModels,
                        selectedImageModelId = imageModels.firstOrNull()?.id
                            ?: it.selectedImageModelId,
                        imageModelsLoading = false,
                        imageModelsError = if (imageModels.isEmpty())
                            "список моделей недоступен" else null,
                        // TTS
                        ttsVoices = ttsVoices,
                        ttsVoicesLoading = false,
                        ttsVoicesError = if (ttsVoices.isEmpty())
                            "список голосов недоступен" else null,
                        // History & account
                        conversations = chatHistory,
                        voices = voices.ifEmpty { it.voices },
                        works = works.ifEmpty { it.works },
                        recentWorks = works.take(3),
                        activeOperationsCount = works.count { w -> !isWorkHistoryTerminal(w.status) },
                        wallet = bootstrap.wallet,
                        ledger = ledger.getOrElse { _ -> it.ledger },
                        topupTickets = topup.getOrElse { _ -> it.topupTickets },
                        supportTickets = support.getOrElse { _ -> it.supportTickets },
                        accountName = bootstrap.name,
                        profileHistoryLoading = false,
                        ledgerError = ledger.exceptionOrNull()?.message,
                        topupTicketsError = topup.exceptionOrNull()?.message,
                        supportTicketsError = support.exceptionOrNull()?.message,
                        profileHistoryUpdatedAt = System.currentTimeMillis(),
                    )
                }
            }.onFailure { e ->
                _state.update {
                    // Only the error text and the loading flags change here. ready stays as it
                    // was, so after a failed first load ready is still false. Previously loaded
                    // data is left in place.
                    it.copy(
                        errorMessage = "Ошибка загрузки: ${e.message}",
                        imageModelsLoading = false,
                        imageModelsError = "Не удалось загрузить список моделей",
                        ttsVoicesLoading = false,
                        ttsVoicesError = "Не удалось загрузить список голосов",
                        profileHistoryLoading = false,
                    )
                }
            }
        }
        // Called synchronously, without waiting for the load above. updateCheckStarted makes
        // repeat calls return immediately.
        checkForUpdate()
    }

    override fun selectModel(modelId: String) {
        _state.update { it.copy(selectedModelId = modelId) }
    }

    override fun selectImageModel(modelId: String) {
        _state.update { it.copy(selectedImageModelId = modelId) }
    }

    override fun toggleWebSearch() {
        _state.update { it.copy(webSearchEnabled = !it.webSearchEnabled) }
    }

    /**
     * Ignored while a message is being sent. On success the conversation is removed from the list
     * and from the cache. The open chat and its messages are cleared only if the deleted
     * conversation was the one open.
     */
    override fun deleteConversation(id: String) {
        if (_state.value.isSending) return
        _state.update { it.copy(errorMessage = null) }
        viewModelScope.launch {
            runCatching { repo.deleteConversation(id) }
                .onSuccess {
                    _state.update {
                        it.copy(
                            conversations = it.conversations.filterNot { item -> item.id == id },
                            activeConversationId = if (it.activeConversationId == id) null else it.activeConversationId,
                            messagesCache = it.messagesCache - id,
                            messages = if (it.activeConversationId == id) emptyList() else it.messages,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            errorMessage = "Не удалось удалить чат: ${error.message ?: "ошибка сервера"}",
                        )
                    }
                }
        }
    }

    /**
     * With null the chat is closed and the conversation list is fetched again; a failure of that
     * fetch is ignored. With an id, cached messages are shown at once and then replaced by the
     * server copy, which also refreshes the cache.
     */
    override fun selectConversation(id: String?) {
        if (id == null) {
            _state.update { it.copy(activeConversationId = null) }
            viewModelScope.launch {
                runCatching { repo.chatHistory() }
                    .onSuccess { conversations -> _state.update { it.copy(conversations = conversations) } }
            }
            return
        }
        // A conversation never opened in this session has no cache entry, so it starts with an
        // empty list until the server answers.
        val cached = _state.value.messagesCache[id]
        _state.update { it.copy(activeConversationId = id, messages = cached ?: emptyList()) }
        viewModelScope.launch {
            runCatching { repo.conversationMessages(id) }
                .onSuccess { messages ->
                    _state.update { current ->
                        current.copy(
                            messages = messages,
                            messagesCache = current.messagesCache + (id to messages),
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(errorMessage = "Не удалось загрузить диалог: ${error.message}") }
                }
        }
    }

    /**
     * The id is generated on the client and becomes the open chat before the server confirms it.
     * On success the returned conversation is put at the head of the list. On failure the open
     * chat is cleared. isSending is reset so a send left over from another chat does not block
     * input.
     */
    override fun newConversation() {
        val id = newId()
        _state.update { it.copy(
            activeConversationId = id, messages = emptyList(), isSending = false,
        ) }
        viewModelScope.launch {
            runCatching { repo.createConversation(id) }.fold(
                onSuccess = { conv ->
                    _state.update { it.copy(conversations = listOf(conv) + it.conversations) }
                },
                onFailure = { e ->
                    _state.update { it.copy(
                        errorMessage = "Не удалось создать диалог: ${e.message}",
                        activeConversationId = null,
                    ) }
                }
            )
        }
    }

    /**
     * Returns silently for blank text or when no conversation is open. Model and web-search flag
     * are captured at call time, so changing them while the request is in flight does not affect
     * it.
     */
    override fun sendMessage(text: String) {
        if (text.isBlank()) return
        val state = _state.value
        val convId = state.activeConversationId ?: return
        // A blank model id falls back to "gpt-5-mini".
        val model = state.selectedModelId.ifBlank { "gpt-5-mini" }
        val webSearch = state.webSearchEnabled
        val optimistic = ChatMessage(id = newId(), text = text, fromUser = true)
        // Show the user's message right away and mark the request as in flight.
        _state.update { st ->
            val nextMessages = st.messages + optimistic
            // The cache entry for convId is overwritten with the visible list plus the new
            // message. This relies on the visible messages belonging to convId, which the
            // activeConversationId check above guarantees at this moment.
            val nextCache = st.messagesCache + (convId to nextMessages)
            st.copy(
                messages = nextMessages,
                messagesCache = nextCache,
                isSending = true,
            )
        }
        viewModelScope.launch {
            runCatching { repo.sendMessage(convId, text, model, webSearch) }.fold(
                onSuccess = { reply ->
                    _state.update { st ->
                        // Enrich reply with display name from availableModels and
                        // resolve the target list to APPEND to:
                        //   1. messagesCache[convId]
                        //   2. messages if convId == activeConversationId
                        //   3. fallback: emptyList()
                        val modelInfo = st.availableModels.firstOrNull { it.id == reply.model }
                        // The model field switches from id to display name. For example, a reply
                        // with model "m1" and an availableModels entry with id "m1" and name
                        // "Model One" is stored as "Model One". An id not found in availableModels
                        // is kept unchanged.
                        val enrichedReply = reply.copy(model = modelInfo?.name ?: reply.model)
                        val baseMessages =
                            st.messagesCache[convId]
                                ?: if (st.activeConversationId == convId) st.messages else emptyList()
                        val nextMessages = baseMessages + enrichedReply
                        // Refreshes the preview of the conversation with the reply text and a
                        // fixed "now" label. If the conversation is not in the list, this is null
                        // and the list is left unchanged.
                        val nextConvPreview = st.conversations.firstOrNull { it.id == convId }?.copy(
                            lastMessage = enrichedReply.text,
                            updatedAt = "сейчас",
                        )
                        // Only the cache receives the reply when the user has switched to another
                        // chat meanwhile; the visible messages of that other chat stay as they
                        // are.
                        val nextMessagesActive =
                            if (st.activeConversationId == convId) nextMessages else st.messages
                        st.copy(
                            messages = nextMessagesActive,
                            messagesCache = st.messagesCache + (convId to nextMessages),
                            conversations = if (nextConvPreview != null) {
                                // The updated conversation moves to the head of the list. For
                                // example, [a, b, c] with convId b becomes [b', a, c].
                                listOf(nextConvPreview) + st.conversations.filter { it.id != convId }
                            } else st.conversations,
                            balance = enrichedReply.balanceUsd ?: st.balance,
                            isSending = false,
                        )
                    }
                },
                onFailure = { e ->
                    _state.update { st ->
                        val err = ChatMessage(
                            id = newId(),
                            text = "Ошибка: ${e.message}",
                            fromUser = false,
                        )
                        val baseMessages =
                            st.messagesCache[convId]
                                ?: if (st.activeConversationId == convId) st.messages else emptyList()
                        val nextMessages = baseMessages + err
                        val nextMessagesActive =
                            if (st.activeConversationId == convId) nextMessages else st.messages
                        st.copy(
                            messages = nextMessagesActive,
                            messagesCache = st.messagesCache + (convId to nextMessages),
                            isSending = false,
                        )
                    }
                }
            )
        }
    }

    /**
     * Requires an open conversation and a selected model that is found in availableModels. A blank
     * or unknown selectedModelId is rejected with the same message as a model whose supportsVision
     * is false.
     */
    override fun sendMessageWithPhoto(text: String, imageUri: String) {
        val state = _state.value
        val cid   = state.activeConversationId ?: return
        val model = state.availableModels.firstOrNull { it.id == state.selectedModelId }
        if (model == null || model.supportsVision == false) {
            _state.update { it.copy(errorMessage = "Выбери модель, которая умеет анализировать изображения.") }
            return
        }
        val mid = state.selectedModelId

        // A blank caption is replaced by a default request to describe the photo. The same
        // substitution is made for the request below, so the bubble and the request text match.
        val userMsg = ChatMessage(
            id = newId(), text = text.ifBlank { "Опиши фотографию." }, fromUser = true,
            imageUri = imageUri,
        )
        // Unlike sendMessage, the new cache entry is built from the visible messages, and any
        // previous error is cleared.
        _state.update {
            val msgs = it.messages + userMsg
            it.copy(
                messagesCache    = it.messagesCache + (cid to msgs),
                messages         = msgs,
                isSending        = true,
                errorMessage     = null,
            )
        }
        viewModelScope.launch {
            runCatching {
                // Positional: both overloads name their parameters alike; this one sends a data URL.
                repo.sendMessageWithPhoto(
                    imageUri,
                    cid,
                    mid,
                    text.ifBlank { "Опиши фотографию." },
                    state.webSearchEnabled,
                )
            }.onSuccess { reply ->
                _state.update {
                    // Replace the model id in the reply with its display name when the model is known
                    val modelName = it.availableModels.firstOrNull { m -> m.id == reply.model }?.name ?: reply.model
                    val msgWithModel = reply.copy(model = modelName)
                    // Prefers the cached list for cid and falls back to the visible messages when
                    // no cache entry exists.
                    val currentMsgs = it.messagesCache[cid] ?: it.messages
                    val newMsgs = currentMsgs + msgWithModel
                    // Moves the conversation to the head of the list with the reply as its last
                    // message. If the conversation is not listed, the list is left unchanged.
                    val updatedConvs = it.conversations.firstOrNull { c -> c.id == cid }
                        ?.let { conv -> conv.copy(updatedAt = "сейчас", lastMessage = reply.text) }
                        ?.let { conv -> listOf(conv) + it.conversations.filterNot { c -> c.id == cid } }
                    it.copy(
                        messages         = if (it.activeConversationId == cid) newMsgs else it.messages,
                        messagesCache    = it.messagesCache + (cid to newMsgs),
                        conversations    = updatedConvs ?: it.conversations,
                        isSending        = false,
                        balance          = reply.balanceUsd ?: it.balance,
                    )
                }
            }.onFailure { error ->
                _state.update { current ->
                    val errMsg = ChatMessage(
                        newId(), "Не удалось отправить фото: ${error.message ?: "ошибка сервера"}", fromUser = false,
                    )
                    val cur = current.messagesCache[cid] ?: current.messages
                    val newMsgs = cur + errMsg
                    current.copy(
                        messages         = if (current.activeConversationId == cid) newMsgs else current.messages,
                        messagesCache    = current.messagesCache + (cid to newMsgs),
                        isSending        = false,
                    )
                }
            }
        }
    }

    // ── Voice ─────────────────────────────────────────────────────────────────
    override fun sendVoice(transcribedText: String) {
        // Goes through sendMessage, so a blank transcript or a missing open conversation drops it
        // silently.
        sendMessage(transcribedText)
    }

    // ── Context ───────────────────────────────────────────────────────────────
    override fun clearContext() {
        // The local reset happens even when clearChat fails. It closes the open chat and removes
        // its cache entry but keeps the conversation in the list.
        viewModelScope.launch {
            runCatching { repo.clearChat() }
            _state.update { current ->
                val cid = current.activeConversationId
                val updatedCache = if (cid != null) current.messagesCache - cid else current.messagesCache
                current.copy(
                    messages             = emptyList(),
                    messagesCache        = updatedCache,
                    activeConversationId = null,
                )
            }
        }
    }

    // ── Creations ─────────────────────────────────────────────────────────────
    override fun selectCreationType(type: CreationType) {
        // Switching type discards the prompt, the reference image and any error message from the
        // previous type.
        _state.update { it.copy(
            selectedCreation     = type,
            creationPrompt       = "",
            referenceImageUri    = null,
            errorMessage         = null
        ) }
    }

    override fun updatePrompt(prompt: String) {
        _state.update { it.copy(creationPrompt = prompt) }
    }

    override fun attachReferenceImage(uri: String?) {
        _state.update { it.copy(referenceImageUri = uri) }
    }

    /**
     * Params, prompt and error are cleared on every open. Only image generation, image editing and
     * the two speech types need catalogs, so only they trigger a refresh.
     */
    override fun openEditor(type: CreationType) {
        _state.update { it.copy(editorOpenFor = type, creationParams = emptyMap(), creationPrompt = "", errorMessage = null) }
        if (type in setOf(CreationType.IMAGE, CreationType.EDIT, CreationType.TTS_SINGLE, CreationType.TTS_DIALOG)) {
            refreshCreationCatalogs()
        }
    }

    /**
     * Does nothing when no editor is open. It proceeds only if at least one needed catalog is not
     * already loading. For example, TTS_SINGLE while ttsVoicesLoading is true returns at once,
     * while IMAGE with imageModelsLoading false raises that flag, clears its error and starts the
     * fetch. Because bootstrap raises both flags, opening an editor during bootstrap starts no
     * second fetch.
     */
    override fun refreshCreationCatalogs() {
        val requestedType = _state.value.editorOpenFor ?: return
        val needsImageModels = requestedType in setOf(CreationType.IMAGE, CreationType.EDIT)
        val needsTtsVoices = requestedType in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG)
        if (!((needsImageModels && !_state.value.imageModelsLoading) || (needsTtsVoices && !_state.value.ttsVoicesLoading))) return
        _state.update {
            it.copy(
                imageModelsLoading = it.imageModelsLoading || needsImageModels,
                imageModelsError = if (needsImageModels) null else it.imageModelsError,
                ttsVoicesLoading = it.ttsVoicesLoading || needsTtsVoices,
                ttsVoicesError = if (needsTtsVoices) null else it.ttsVoicesError,
            )
        }
        // The named flags tell the suspend overload which catalogs were requested.
        viewModelScope.launch { refreshCreationCatalogs(needsImageModels = needsImageModels, needsTtsVoices = needsTtsVoices) }
    }

    override fun closeEditor() {
        // Closing the advertising editor discards the whole draft, including the uploaded
        // reference assets, before the editor fields are cleared.
        if (_state.value.editorOpenFor == CreationType.ADVERTISING_IMAGE) discardAdvertisingDraft()
        _state.update { it.copy(editorOpenFor = null, creationParams = emptyMap(), creationPrompt = "") }
    }

    /**
     * In the advertising editor, any field change invalidates the prompt preview, the approval and
     * the quote, because the preview was built from the earlier fields. Other editors just store
     * the value.
     */
    override fun setCreationParam(key: String, value: String) {
        _state.update { state ->
            val reset = state.editorOpenFor == CreationType.ADVERTISING_IMAGE
            val nextParams = state.creationParams + (key to value)
            state.copy(
                creationParams = nextParams,
                advertisingPromptPreview = if (reset) null else state.advertisingPromptPreview,
                advertisingPromptApproved = if (reset) false else state.advertisingPromptApproved,
                advertisingQuote = if (reset) null else state.advertisingQuote,
            )
        }
    }

    /**
     * Keeps at most one reference per role and at most three in total. An asset already attached
     * is ignored without an error. A reference whose role is already present replaces the old one,
     * and the old asset is deleted on the server. Example: [product:A, style:B] plus product:C
     * gives [style:B, product:C] and deletes A. replacedId is captured inside the update lambda,
     * so it reflects the lambda's last run.
     */
    override fun attachAdvertisingReference(reference: AdvertisingReference) {
        var replacedId: String? = null
        _state.update { state ->
            if (state.advertisingReferences.any { it.assetId == reference.assetId }) return@update state
            val existedSameRole = state.advertisingReferences.firstOrNull { it.role == reference.role } != null
            // The limit applies only when the role is new. A fourth role with three references
            // already attached yields an error and leaves the list unchanged.
            if (!existedSameRole && state.advertisingReferences.size >= 3) {
                return@update state.copy(errorMessage = "Можно добавить фото товара, стиля и логотип — не больше трёх фото.")
            }
            replacedId = state.advertisingReferences.firstOrNull { it.role == reference.role }?.assetId
            // Changing the references invalidates any reviewed prompt and quote
            state.copy(
                errorMessage = null,
                advertisingReferences = state.advertisingReferences.filterNot { it.role == reference.role } + reference,
                advertisingPromptPreview = null,
                advertisingQuote = null,
                advertisingPromptApproved = false,
            )
        }
        // The server-side delete runs after the state change and its failure is ignored.
        replacedId?.let { viewModelScope.launch { runCatching { repo.deleteAdvertisingReference(it) } } }
    }

    /**
     * Ignored while another advertising request runs. Rejected picks are turned into a message:
     * "unsupported:image/heic;x" yields the mime "image/heic" and the HEIC/HEIF text, while any
     * other mime yields the generic format text. On a successful upload the reference goes through
     * attachAdvertisingReference, so the role and limit rules apply there.
     */
    override fun uploadAdvertisingReference(uri: String, role: String) {
        if (_state.value.advertisingBusy) return
        // Rejected picks arrive as "unsupported:<mime>;..."
        if (uri.startsWith("unsupported:")) {
            val mime = uri.substringAfter(':').substringBefore(';')
            val message = if (mime == "image/heic" || mime == "image/heif") {
                "Этот HEIC/HEIF-файл не удалось распознать. Выбери фото в формате JPG или PNG."
            } else {
                "Выбери изображение JPG, PNG или WebP."
            }
            _state.update { it.copy(errorMessage = message) }
            return
        }
        _state.update { it.copy(advertisingBusy = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching { repo.uploadAdvertisingReference(uri, role) }
                .onSuccess { reference ->
                    attachAdvertisingReference(reference)
                    _state.update { it.copy(advertisingBusy = false) }
                }
                .onFailure { error ->
                    _state.update { it.copy(advertisingBusy = false, errorMessage = error.message ?: "Не удалось загрузить фото.") }
                }
        }
    }

    /**
     * Unknown asset ids are ignored. Unlike attaching, removal leaves the preview, approval and
     * quote as they are. The server delete runs afterwards and its failure is ignored.
     */
    override fun removeAdvertisingReference(assetId: String) {
        val reference = _state.value.advertisingReferences.firstOrNull { it.assetId == assetId } ?: return
        _state.update {
            it.copy(
                advertisingReferences = it.advertisingReferences - reference,
            )
        }
        viewModelScope.launch { runCatching { repo.deleteAdvertisingReference(assetId) } }
    }

    /**
     * Needs a reference with role "product" and a non-blank product name. Defaults are filled in a
     * copy of the params: the selected image model or a fixed default id, aspect ratio "1:1" and
     * size "1K". These defaults are not written back into creationParams.
     */
    override fun prepareAdvertisingPrompt() {
        val current = _state.value
        if (current.advertisingBusy) return
        if (current.advertisingReferences.none { it.role == "product" }) {
            _state.update { it.copy(errorMessage = "Добавьте фотографию товара.") }
            return
        }
        val params = current.creationParams.toMutableMap()
        // Guarantees the key is present, as an empty string at worst, before the blank check
        // below.
        params["product_name"] = params["product_name"].orEmpty()
        params["model_id"] = current.selectedImageModelId.ifBlank { "google/gemini-2.5-flash-image" }
        params["aspect_ratio"] = params["aspect_ratio"] ?: "1:1"
        params["size"] = params["size"] ?: "1K"
        if (params["product_name"].orEmpty().isBlank()) {
            _state.update { it.copy(errorMessage = "Укажите название товара.") }
            return
        }
        _state.update {
            it.copy(
                advertisingBusy = true,
                errorMessage = null,
                advertisingPromptPreview = null,
                advertisingQuote = null,
                advertisingPromptApproved = false,
            )
        }
        viewModelScope.launch {
            runCatching {
                // The references are the snapshot taken at call time, so an upload that finishes
                // meanwhile is not included.
                repo.prepareAdvertisingPrompt(
                    fields = params,
                    refs = current.advertisingReferences,
                    modelId = params["model_id"].orEmpty(),
                )
            }
                .onSuccess { preview ->
                    _state.update { it.copy(advertisingBusy = false, advertisingPromptPreview = preview) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            errorMessage = error.message ?: "Не удалось подготовить рекламную идею.",
                        )
                    }
                }
        }
    }

    /**
     * Changes only the image prompt of an existing preview; with no preview it stays null. The
     * quote and the approval are reset, so approveAdvertisingPrompt must run again before a quote
     * can be made.
     */
    override fun editAdvertisingPrompt(prompt: String) {
        _state.update {
            it.copy(
                advertisingPromptPreview = it.advertisingPromptPreview?.copy(imagePrompt = prompt),
                advertisingQuote = null,
                advertisingPromptApproved = false,
            )
        }
    }

    /**
     * Needs a preview and no other advertising request running. Both the current preview and the
     * user's final prompt text go to the server, and the approved copy it returns replaces the
     * preview. The old quote is cleared.
     */
    override fun approveAdvertisingPrompt(prompt: String) {
        val preview = _state.value.advertisingPromptPreview ?: return
        if (_state.value.advertisingBusy) return
        _state.update { it.copy(advertisingBusy = true, advertisingQuote = null) }
        viewModelScope.launch {
            runCatching { repo.approveAdvertisingPrompt(preview, prompt) }
                .onSuccess { approved ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            advertisingPromptPreview = approved,
                            advertisingPromptApproved = true,
                        )
                    }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            errorMessage = error.message ?: "Не удалось сохранить задание.",
                        )
                    }
                }
        }
    }

    /**
     * A quote is only requested for an approved preview. The resulting quote is informational;
     * confirmAdvertisingQuote asks for a new one.
     */
    override fun createAdvertisingQuote() {
        val current = _state.value
        val prompt = current.advertisingPromptPreview ?: return
        if (!current.advertisingPromptApproved || current.advertisingBusy) return
        _state.update {
            it.copy(
                advertisingBusy = true,
                advertisingQuote = null,
                errorMessage = null
            )
        }
        viewModelScope.launch {
            runCatching { repo.quoteAdvertisingImage(prompt) }
                .onSuccess { quote ->
                    _state.update { it.copy(advertisingBusy = false, advertisingQuote = quote) }
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            errorMessage = error.message ?: "Не удалось рассчитать цену."
                        )
                    }
                }
        }
    }

    /**
     * Repeats the approval, busy and product-photo checks, because the references can change
     * between quoting and confirming.
     */
    override fun confirmAdvertisingQuote() {
        val current = _state.value
        val prompt = current.advertisingPromptPreview ?: return
        if (!current.advertisingPromptApproved || current.advertisingBusy) return
        val hasProductReference = current.advertisingReferences.any { it.role == "product" }
        if (!hasProductReference) {
            _state.update { it.copy(errorMessage = "Добавьте фотографию товара.") }
            return
        }
        _state.update {
            it.copy(
                advertisingBusy = true,
                errorMessage = null
            )
        }
        viewModelScope.launch {
            runCatching {
                // The price is re-quoted right before submitting so the balance check uses the current figure.
                val quote = repo.quoteAdvertisingImage(prompt)
                // error throws IllegalStateException, which runCatching turns into the onFailure
                // branch with this text.
                if (!quote.hasEnoughBalance) error("Недостаточно средств. Пополните баланс.")
                // Reuses pendingClientOpId when one is set, otherwise a fresh UUID is used. In
                // this class only confirmQuote sets that field, and nothing here clears it.
                val clientOpId = _state.value.pendingClientOpId ?: UUID.randomUUID().toString()
                repo.submitAdvertisingImage(prompt, quote, clientOpId)
            }
                .onSuccess { receipt ->
                    val oldAssetIds = _state.value.advertisingReferences.map { it.assetId }
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            editorOpenFor = null,
                            activeOperation = receipt,
                            advertisingQuote = null,
                            advertisingReferences = emptyList(),
                            advertisingPromptPreview = null
                        )
                    }
                    // Each previous reference asset is released in its own coroutine.
                    oldAssetIds.forEach { assetId -> viewModelScope.launch { deleteAdvertisingReferenceQuietly(assetId) } }
                    // Polled with the fixed kind "advertising_image" rather than the kind carried
                    // by the receipt.
                    pollOperationUntilDone(receipt.id, "advertising_image")
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            advertisingBusy = false,
                            errorMessage = error.message ?: "Не удалось проверить цену или запустить генерацию."
                        )
                    }
                }
        }
    }

    /**
     * The ids are captured before the list is cleared. The busy flag is dropped immediately, and
     * the server deletes run afterwards in a single coroutine.
     */
    override fun discardAdvertisingDraft() {
        val referenceIds = _state.value.advertisingReferences.map { it.assetId }
        _state.update {
            it.copy(
                advertisingBusy = false,
                advertisingQuote = null,
                advertisingPromptPreview = null,
                advertisingReferences = emptyList()
            )
        }
        viewModelScope.launch {
            deleteAdvertisingReferences(referenceIds)
        }
    }

    // Checks the editor state, reports problems to the user, and starts the matching
    // request (text, image edit, speech or quote) in the view model scope.
    override fun create() {
        // Validation order matters: advertising is delegated first, a disabled type closes the
        // editor, and the catalog checks stop image and speech requests when no model or voice
        // list is loaded. Every later guard returns after setting errorMessage.
        val current = _state.value
        val type = current.editorOpenFor ?: return
        if (type == CreationType.ADVERTISING_IMAGE) { prepareAdvertisingPrompt(); return }
        if (!type.enabled) {
            _state.update { it.copy(errorMessage = "Этот раздел пока недоступен.", editorOpenFor = null) }; return
        }
        if ((type == CreationType.IMAGE || type == CreationType.EDIT) && current.imageModels.isEmpty()) {
            _state.update { it.copy(errorMessage = "Список моделей недоступен. Запрос не отправлен, чтобы не выбрать случайную модель.") }; return
        }
        if ((type == CreationType.TTS_SINGLE || type == CreationType.TTS_DIALOG) && current.ttsVoices.isEmpty()) {
            _state.update { it.copy(errorMessage = "Список голосов недоступен. Запрос не отправлен с неподтверждённым голосом.") }; return
        }
        if (type == CreationType.TEXT) {
            if (current.creationPrompt.isBlank()) { _state.update { it.copy(errorMessage = "Напишите, какой текст нужен.") }; return }
            // Model order: the editor's text_model param, then the chat selection, then a fixed
            // default id. Example: text_model "" with selectedModelId "" falls to the default.
            val model = current.creationParams["text_model"].orEmpty().ifBlank { current.selectedModelId.ifBlank { "gpt-5-mini" } }
            val sourcePrompt = current.creationPrompt
            // The text request runs as a new server conversation. The question bubble is built
            // locally and cached with the answer. The title keeps the first 80 characters of the
            // prompt and the preview the first 300 characters of the answer. The app switches to
            // the chat tab, and the editor closes only on success.
            val conversationId = newId()
            viewModelScope.launch {
                try {
                    val created = repo.createConversation(conversationId)
                    val question = ChatMessage(id = newId(), text = sourcePrompt, fromUser = true)
                    val answer = repo.sendMessage(conversationId, sourcePrompt, model, false)
                    val messages = listOf(question, answer)
                    _state.update {
                        it.copy(
                            activeTab = AppTab.CHAT,
                            activeConversationId = conversationId,
                            messagesCache = it.messagesCache + (conversationId to messages),
                            conversations = listOf(created.copy(title = sourcePrompt.take(80), lastMessage = answer.text.take(300), updatedAt = "сейчас")) + it.conversations,
                            messages = messages,
                            creationPrompt = "",
                            editorOpenFor = null
                        )
                    }
                } catch (error: Exception) {
                    _state.update { it.copy(errorMessage = "Не удалось подготовить текст: ${error.message}") }
                }
            }
            return
        }
        if (type == CreationType.EDIT) {
            // reference_uris is a comma-separated list and exactly one non-blank entry is
            // required. "a.jpg" passes; "a.jpg,b.jpg" is rejected.
            val uploads = (current.creationParams["reference_uris"] ?: "").split(",").filter { it.isNotBlank() }
            if (uploads.size != 1) { _state.update { it.copy(errorMessage = "Загрузите одно изображение для редактирования.") }; return }
            // Trimmed before counting, so "  ab " counts as two characters and is rejected.
            if (current.creationPrompt.trim().length < 3) { _state.update { it.copy(errorMessage = "Опишите правки минимум тремя символами.") }; return }
        }
        if (type in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG) && current.creationPrompt.isBlank()) {
            _state.update { it.copy(errorMessage = "Введите текст для озвучки.") }; return
        }
        // The length is measured on the untrimmed prompt; 2000 characters is the maximum allowed.
        if (type in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG) && current.creationPrompt.length > 2000) {
            _state.update { it.copy(errorMessage = "Максимальная длина текста — 2 000 символов.") }; return
        }
        // A dialog prompt must be accepted by DialogTextParser.parse, which must return non-null;
        // the error text describes this as lines from exactly two speakers.
        if (type == CreationType.TTS_DIALOG && DialogTextParser.parse(current.creationPrompt) == null) {
            _state.update { it.copy(errorMessage = "Для диалога нужны реплики ровно двух участников. Пример: Маша: Привет! / Петя: Привет!") }; return
        }
        // The check only fires when the first voice is set. With voice blank the defaults applied
        // later are two different voices anyway.
        if (type == CreationType.TTS_DIALOG && current.creationParams["voice"].isNullOrBlank().not() && current.creationParams["voice"] == current.creationParams["voice2"]) {
            _state.update { it.copy(errorMessage = "Для диалога выбери два разных голоса.") }; return
        }
        // Final guard for the remaining types. TEXT returned above, EDIT already required at least
        // three trimmed characters, and speech types checked their own prompt.
        if (current.creationPrompt.isBlank() && type !in setOf(CreationType.TTS_SINGLE, CreationType.TTS_DIALOG)) {
            _state.update { it.copy(errorMessage = "Заполните описание.") }; return
        }

        // The param order is kept. "prompt" always overwrites any param with the same key.
        // model_id is added only when backendKind maps the type to one of the two image kinds.
        val params = linkedMapOf<String, String>().also {
            it.putAll(current.creationParams)
            it["prompt"] = current.creationPrompt
            if (backendKind(type) in setOf("image_generate", "image_edit")) {
                it["model_id"] = current.selectedImageModelId.ifBlank { "google/gemini-2.5-flash-image" }
            }
        }
        if (type == CreationType.EDIT) {
            // The first entry of the comma list; the check above required exactly one non-blank
            // entry.
            val uri = (current.creationParams["reference_uris"] ?: "").split(",").firstOrNull().orEmpty()
            viewModelScope.launch {
                _state.update { it.copy(errorMessage = null) }
                runCatching {
                    // The aspect ratio and size fall back to "1:1" and "1K" when the editor did
                    // not set them.
                    repo.editImageFromUri(uri, current.creationPrompt, params["model_id"].orEmpty(), params["aspect_ratio"] ?: "1:1", params["size"] ?: "1K")
                }.onSuccess { operation ->
                    _state.update {
                        it.copy(
                            creationPrompt = "",
                            editorOpenFor = null,
                            creationParams = emptyMap(),
                            activeOperation = operation
                        )
                    }
                    pollOperationUntilDone(operation.id, "image_edit")
                }.onFailure { error -> _state.update { it.copy(errorMessage = "Не удалось отправить изображение: ${error.message}") } }
            }
            return
        }
        if (type == CreationType.TTS_SINGLE || type == CreationType.TTS_DIALOG) {
            // The trimmed prompt is sent. For a dialog, the parser's canonical text replaces it.
            // voice2 is sent only in dialog mode, and blank voices fall back to two fixed names.
            val ttsPrompt = current.creationPrompt.trim()
            val dialog = type == CreationType.TTS_DIALOG
            val parsedDialog = if (dialog) DialogTextParser.parse(ttsPrompt) else null
            val voice = current.creationParams["voice"].orEmpty().ifBlank { "Kore" }
            val voice2 = current.creationParams["voice2"].orEmpty().ifBlank { "Puck" }
            viewModelScope.launch {
                _state.update { it.copy(errorMessage = null) }
                runCatching {
                    val textForApi = parsedDialog?.canonicalText ?: ttsPrompt
                    repo.synthesize(textForApi, voice, dialog, if (dialog) voice2 else null)
                }.onSuccess { operation ->
                    _state.update {
                        it.copy(
                            creationPrompt = "",
                            editorOpenFor = null,
                            creationParams = emptyMap(),
                            activeOperation = operation
                        )
                    }
                    // Unlike the image paths, the kind reported by the returned operation is used
                    // for polling.
                    pollOperationUntilDone(operation.id, operation.kind)
                }.onFailure { error -> _state.update { it.copy(errorMessage = "Не удалось запустить озвучку: ${error.message}") } }
            }
            return
        }
        // All other types go through the priced flow: a quote is requested and the editor closes
        // immediately, before the quote arrives. The user then accepts it with confirmQuote.
        calculateQuote(backendKind(type), params)
        _state.update { it.copy(editorOpenFor = null) }
    }

    /**
     * Stores the quote for the UI. Only confirmQuote turns it into an operation, and dismissQuote
     * or back drops it.
     */
    override fun calculateQuote(kind: String, params: Map<String, String>) {
        viewModelScope.launch {
            try {
                val quote = repo.quote(kind, params)
                _state.update { it.copy(quote = quote) }
            } catch (e: Exception) {
                _state.update { it.copy(errorMessage = "Не удалось получить цену: ${e.message ?: "сервер недоступен"}") }
            }
        }
    }

    override fun dismissQuote() {
        _state.update { it.copy(quote = null) }
    }

    /**
     * Подтверждение котировки: превращаем котировку в операцию и саму операцию
     * полим до завершения.
     */
    override fun confirmQuote() {
        // The balance check relies on the quote's own flag. No fresh quote is requested here.
        val quote = _state.value.quote ?: return
        if (!quote.hasEnoughBalance) {
            _state.update { it.copy(errorMessage = "Недостаточно средств. Пополните баланс.") }
            return
        }
        // Один clientOpId на этот клик — по нему можно найти операцию,
        // если ответ на отправку не дошёл.
        val clientOpId = UUID.randomUUID().toString()
        // Stored before the submit so the same id is known even if the response is lost.
        _state.update { it.copy(pendingClientOpId = clientOpId) }
        viewModelScope.launch {
            try {
                val op = repo.submitOperation(quote.id, clientOpId)
                _state.update { it.copy(quote = null, activeOperation = op) }
                pollOperationUntilDone(op.id, op.kind)
            } catch (e: Exception) {
                // Сеть могла оборваться уже после того как сервер создал op —
                // пробуем найти его по тому же clientOpId. Если и этот запрос
                // падает, просим повторить попытку.
                try {
                    // Looks up the operation by the same client id. If it is found, tracking
                    // continues as if the submit had succeeded.
                    val existing = repo.pollOperationByClientId(clientOpId)
                    _state.update { it.copy(quote = null, activeOperation = existing) }
                    pollOperationUntilDone(existing.id, existing.kind)
                } catch (inner: Exception) {
                    // The shown message uses the original submit error. The quote is cleared, so
                    // the user has to request a new price.
                    _state.update { it.copy(errorMessage = "Сетевая ошибка: ${e.message}. Повторите попытку.", quote = null) }
                }
            }
        }
    }

    // Polls the operation every 2 seconds, up to 20 times, until it reaches a terminal status.
    private fun pollOperationUntilDone(opId: String, kind: String) {
        // A failed poll shows an error only while that operation is still active and then moves on
        // to the next round. A successful poll replaces activeOperation with whatever the server
        // returned, without an id check.
        viewModelScope.launch {
            repeat(20) {
                delay(2000)
                val op = runCatching { repo.pollOperation(opId, kind) }
                    .onFailure { error ->
                        _state.update {
                            if (it.activeOperation?.id == opId) {
                                it.copy(
                                    errorMessage = "Не удалось проверить состояние генерации: ${error.message ?: "сеть недоступна"}"
                                )
                            } else it
                        }
                    }
                    .getOrNull() ?: return@repeat
                _state.update { it.copy(activeOperation = op) }

                // Refresh the balance after each successful poll.
                runCatching { repo.getBalance() }.onSuccess { balance ->
                    _state.update { it.copy(balance = balance) }
                }

                if (isWorkHistoryTerminal(op.status)) {
                    // Only "completed" or "done", compared after trimming and ignoring case,
                    // refresh the works list. Any other terminal status stops polling without a
                    // refresh.
                    val completed = op.status.trim().equals("completed", true) || op.status.trim().equals("done", true)
                    if (completed) {
                        // Reloads the first page with the current filter and search. worksHasMore
                        // compares page size with total: 20 items of 35 gives true.
                        runCatching {
                            _state.value.let { s ->
                                repo.historyPage(s.worksFilter, offset = 0, search = s.worksQuery)
                            }
                        }.onSuccess { page ->
                            _state.update {
                                it.copy(
                                    works = page.items,
                                    recentWorks = page.items.take(3),
                                    activeOperationsCount = page.items.count { w -> !isWorkHistoryTerminal(w.status) },
                                    worksHasMore = page.items.size < page.total
                                )
                            }
                        }.onFailure { error ->
                            _state.update {
                                it.copy(
                                    errorMessage = "Картинка создана, но история не обновилась: ${error.message}"
                                )
                            }
                        }
                    }
                    return@launch
                }
            }
            // Polling gave up: mark the still-running operation as failed.
            _state.update {
                val active = it.activeOperation
                if (active?.id == opId &&
                    active.status !in setOf("completed", "failed", "canceled", "cancelled", "partial")
                ) {
                    it.copy(
                        errorMessage = "Не удалось получить итоговый статус генерации.",
                        activeOperation = active.copy(
                            status = "failed",
                            errorMessage = "Генерация отвечает слишком долго. Проверьте соединение и откройте результат в разделе «Работы»."
                        )
                    )
                } else it
            }
        }
    }

    /**
     * Only kinds starting with "image_" are cancelled on the server; other kinds are just cleared
     * locally. The server-call failure is ignored, and the local reset always happens.
     */
    override fun cancelOperation() {
        val operation = _state.value.activeOperation ?: return
        viewModelScope.launch {
            runCatching { if (operation.kind.startsWith("image_")) repo.cancelImageJob(operation.id) }
            _state.update { it.copy(activeOperation = null, errorMessage = "Операция отменена") }
        }
    }

    /**
     * Both branches check the id, so a late answer never overwrites a different operation opened
     * meanwhile.
     */
    override fun refreshOperation() {
        val operation = _state.value.activeOperation ?: return
        viewModelScope.launch {
            runCatching { repo.pollOperation(operation.id, operation.kind) }
                .onSuccess { updated -> _state.update { s -> if (s.activeOperation?.id == operation.id) s.copy(activeOperation = updated) else s } }
                .onFailure { err -> _state.update { s -> if (s.activeOperation?.id == operation.id) s.copy(errorMessage = "Не удалось обновить состояние: ${err.message ?: "сеть недоступна"}") else s } }
        }
    }

    /**
     * A filter change always drops the search text and reloads from the first item.
     */
    override fun selectWorksFilter(filter: WorksFilter) {
        _state.update {
            it.copy(
                worksFilter = filter,
                worksQuery = "",
            )
        }
        loadWorksPage(reset = true, query = "")
    }

    override fun refreshWorks() {
        loadWorksPage(reset = true)
    }

    /**
     * Appends only when no load is running and the last page reported more items.
     */
    override fun loadMoreWorks() {
        val snapshot = _state.value
        if (!snapshot.worksLoading && !snapshot.worksLoadingMore && snapshot.worksHasMore) {
            loadWorksPage(reset = false)
        }
    }

    override fun searchWorks(query: String) {
        _state.update {
            it.copy(
                worksQuery = query,
            )
        }
        loadWorksPage(reset = true, query = query)
    }

    /**
     * Each call takes a new request id. Both result branches drop the result unless their id is
     * still the latest, so a slow earlier page cannot overwrite a newer filter or search.
     */
    private fun loadWorksPage(reset: Boolean, query: String = _state.value.worksQuery) {
        val requestId = ++worksRequestId
        val snapshot = _state.value
        val filter = snapshot.worksFilter
        // Appending continues from the current list size, so with 20 works loaded the next request
        // asks for offset 20.
        val offset = if (reset) 0 else snapshot.works.size
        _state.update {
            it.copy(
                worksLoading = reset,
                worksLoadingMore = !reset,
                worksError = null,
            )
        }
        viewModelScope.launch {
            runCatching { repo.historyPage(filter = filter, offset = offset, search = query) }
                .onSuccess { page ->
                    _state.update { state ->
                        if (requestId != worksRequestId) return@update state
                        // Pages can overlap, so duplicates are removed by id. Example: 20 loaded
                        // plus a page of 20 with 2 repeats gives 38, and with total 50
                        // worksHasMore stays true.
                        val merged = if (reset) page.items else (state.works + page.items).distinctBy(WorkItem::id)
                        state.copy(
                            works = merged,
                            worksHasMore = merged.size < page.total,
                            worksLoading = false,
                            worksLoadingMore = false,
                            worksError = null,
                        )
                    }
                }
                .onFailure { err ->
                    _state.update { state ->
                        if (requestId != worksRequestId) return@update state
                        state.copy(
                            worksLoading = false,
                            worksLoadingMore = false,
                            worksError = err.message ?: "Не удалось загрузить работы.",
                        )
                    }
                }
        }
    }

    /**
     * The server returns the new favorite value. In the favorites filter, a work that is no longer
     * a favorite is removed from the list. The list is not changed before the call, so the failure
     * branch writes back the value seen when the call began.
     */
    override fun toggleFavorite(workId: String) {
        viewModelScope.launch {
            val previous = _state.value.works.find { it.id == workId }?.favorite ?: false
            runCatching { repo.toggleFavorite(workId) }
                .onSuccess { nowFavorite ->
                    _state.update { s ->
                        val updated = s.works.map { if (it.id == workId) it.copy(favorite = nowFavorite) else it }
                        val filtered =
                            if (s.worksFilter == WorksFilter.FAVORITES && !nowFavorite) {
                                updated.filterNot { it.id == workId }
                            } else {
                                updated
                            }
                        s.copy(works = filtered)
                    }
                }
                .onFailure { e ->
                    _state.update { s ->
                        s.copy(
                            works = s.works.map { if (it.id == workId) it.copy(favorite = previous) else it },
                            errorMessage = "Не удалось изменить избранное: ${e.message ?: "нет связи с сервером"}",
                        )
                    }
                }
        }
    }

    /**
     * Открыть результат готовой работы как активную операцию (без генерации), не трогая ленту.
     */
    override fun openWork(work: WorkItem) {
        // Builds an Operation from a finished work without contacting the server. Progress is 100,
        // createdAt is used for both timestamps, and the mime type is derived from the kind. The
        // arguments are positional, so their order must match Operation's constructor.
        val kind = operationKindForWork(work.kind, isDialog = work.isDialog)
        _state.update {
            it.copy(
                errorMessage = null,
                activeOperation =
                    Operation(
                        work.id,
                        kind,
                        work.title,
                        work.status,
                        100,
                        work.cost,
                        work.createdAt,
                        work.createdAt,
                        work.errorMessage,
                        work.previewUrl,
                        resultMimeTypeForWork(kind),
                    ),
                )
        }
    }

    /**
     * Точечное редактирование рекламной картинки по ссылке на неё.
     */
    override fun editAdvertisingImage(
        sourceUrl: String,
        prompt: String,
    ) {
        // Shares editWorkImage, so the same busy flag, URL and prompt checks apply.
        editWorkImage(sourceUrl, prompt, expectedKind = "advertising_image")
    }

    /**
     * Точечное редактирование картинки по ссылке [sourceUrl].
     * [expectedKind] передаётся бэкенду вместе с правкой и выбранной моделью.
     */
    fun editWorkImage(
        sourceUrl: String,
        prompt: String,
        expectedKind: String,
    ) {
        // Uses advertisingBusy as its lock, so a running advertising step also blocks this edit
        // and the other way round.
        val s = _state.value
        if (s.advertisingBusy) return // уже идёт правка — не дублируем генерацию
        if (sourceUrl.isBlank()) {
            _state.update {
                it.copy(
                    errorMessage = "У этой работы нет доступной картинки. Обновите список и попробуйте ещё раз.",
                )
            }
            return
        }
        if (prompt.trim().length < 3) {
            _state.update { it.copy(errorMessage = "Опишите, что изменить (не меньше 3 символов).") }
            return
        }
        // A blank image model selection falls back to a fixed default id.
        val model = s.selectedImageModelId.ifBlank { "google/gemini-2.5-flash-image" }

        _state.update { it.copy(advertisingBusy = true, errorMessage = null) }
        viewModelScope.launch {
            runCatching {
                repo.editWorkImageFromUrl(sourceUrl, prompt, model, expectedKind)
            }.onSuccess { op ->
                _state.update { it.copy(advertisingBusy = false, activeOperation = op) } // открыть флоу отслеживания
                // Polled as "image_edit" whatever expectedKind was passed.
                pollOperationUntilDone(op.id, "image_edit")
            }.onFailure { e ->
                _state.update {
                    it.copy(
                        advertisingBusy = false,
                        errorMessage = e.message ?: "Не удалось отправить картинку на редактирование.",
                    )
                }
            }
        }
    }

    /**
     * The new ticket is appended at once and a notice is shown through errorMessage. The profile
     * refresh that follows can then replace topupTickets with the server's list.
     */
    override fun createTopup(amount: Double, comment: String) {
        viewModelScope.launch {
            runCatching { repo.createTopup(amount, comment) }
                .onSuccess { ticket ->
                    _state.update {
                        it.copy(
                            topupTickets = it.topupTickets + ticket,
                            errorMessage = "Заявка #${ticket.id} отправлена. Ожидайте подтверждения — админ увидит её в Telegram.",
                        )
                    }
                    refreshProfileHistory()
                }
                .onFailure { e -> _state.update { it.copy(errorMessage = "Не удалось создать заявку: ${e.message}") } }
        }
    }

    /**
     * The four requests run one after another, each in its own runCatching. A successful section
     * clears its error to null, and a failed one keeps its old data. profileHistoryLoaded turns
     * true once any of ledger, support or top-ups succeeds and never goes back. The timestamp
     * moves only if at least one of the four succeeded.
     */
    override fun refreshProfileHistory() {
        _state.update {
            it.copy(
                profileHistoryLoading = true,
            )
        }
        viewModelScope.launch {
            // Each section is loaded on its own so one failure keeps the others.
            val info = runCatching { repo.profileInfo() }
            val ledger = runCatching { repo.ledger() }
            val support = runCatching { repo.supportTickets() }
            val topups = runCatching { repo.topupTickets() }

            _state.update { state ->
                val newWallet = info.getOrNull()?.let { state.wallet.copy(balance = it.balance) } ?: state.wallet
                state.copy(
                    profileHistoryLoading = false,
                    profileHistoryLoaded = state.profileHistoryLoaded || listOf(ledger, support, topups).any { it.isSuccess },
                    ledgerError = ledger.exceptionOrNull()?.message,
                    topupTicketsError = topups.exceptionOrNull()?.message,
                    supportTicketsError = support.exceptionOrNull()?.message,
                    profileHistoryUpdatedAt = if (listOf(info, ledger, support, topups).any { it.isSuccess }) {
                        System.currentTimeMillis()
                    } else state.profileHistoryUpdatedAt,
                    balance = info.getOrNull()?.balance ?: state.balance,
                    wallet = newWallet,
                    accountName = info.getOrNull()?.name ?: state.accountName,
                    ledger = ledger.getOrNull() ?: state.ledger,
                    topupTickets = topups.getOrNull() ?: state.topupTickets,
                    supportTickets = support.getOrNull() ?: state.supportTickets,
                )
            }
        }
    }

    /**
     * Appends the new ticket at once, then reloads the profile sections, which may replace the
     * list with the server copy.
     */
    override fun openSupportTicket(subject: String, text: String) {
        viewModelScope.launch {
            runCatching { repo.openSupportTicket(subject, text) }
                .onSuccess { ticket ->
                    _state.update { it.copy(supportTickets = it.supportTickets + ticket) }
                    refreshProfileHistory()
                }
                .onFailure { error -> _state.update { it.copy(errorMessage = "Ошибка: ${error.message}") } }
        }
    }

    /**
     * Old messages are cleared first, so the previous ticket's chat never shows under the new one
     * while loading.
     */
    override fun openSupportChat(ticket: SupportTicket) {
        _state.update { it.copy(activeSupportTicket = ticket, supportMessages = emptyList()) }
        viewModelScope.launch {
            runCatching { repo.supportMessages(ticket.id) }
                .onSuccess { messages -> _state.update { it.copy(supportMessages = messages) } }
                .onFailure { error -> _state.update { it.copy(errorMessage = "Не удалось загрузить чат: ${error.message}") } }
        }
    }

    override fun closeSupportChat() = _state.update { it.copy(activeSupportTicket = null, supportMessages = emptyList()) }

    /**
     * Needs non-blank text and an open ticket with an id; a ticket without an id is ignored. The
     * local message keeps its "sm_" id even after sending. On failure it stays in the chat and
     * only an error is shown. refreshSupportMessages later replaces the list with the server's.
     */
    override fun sendSupportMessage(text: String) {
        if (text.isBlank()) return
        val ticket = _state.value.activeSupportTicket ?: return
        val ticketId = ticket.id ?: return
        // Shown in the chat right away, before the backend confirms it
        val optimistic = SupportMessage(
            id = "sm_${UUID.randomUUID()}",
            text = text,
            fromUser = true,
            createdAt = nowString(),
        )
        _state.update { it.copy(supportMessages = it.supportMessages + optimistic) }
        viewModelScope.launch {
            runCatching { repo.postSupportMessage(ticketId, text) }
                .onFailure { error -> _state.update { it.copy(errorMessage = "Не отправлено: ${error.message}") } }
        }
    }

    override fun setTheme(theme: ThemeMode) {
        // apply() writes in the background, while the state changes immediately. The stored name
        // is what the initial state reads through themeModeFromStoredName.
        appPreferences.edit().putString("theme_mode", theme.name).apply()
        _state.update { it.copy(themeMode = theme) }
    }

    /**
     * The argument is ignored; only a notice pointing to the system settings is shown.
     */
    override fun setNotifications(enabled: Boolean) {
        _state.update {
            it.copy(errorMessage = "Уведомления приложения настраиваются в настройках Android.")
        }
    }

    /**
     * Replaces the chat with the server's list. A failure is ignored and the current messages
     * stay.
     */
    override fun refreshSupportMessages() {
        val id = _state.value.activeSupportTicket?.id ?: return
        viewModelScope.launch {
            runCatching { repo.supportMessages(id) }
                .onSuccess { messages -> _state.update { it.copy(supportMessages = messages) } }
        }
    }

    override fun checkForUpdate() {
        // The flag is set before the request, so a failed check is not retried by this instance.
        if (!updateCheckStarted.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                // The result of read is discarded; an exception from it ends up in the catch below
                // like any other failure.
                repo.vault.read()
                val info = repo.fetchUpdateInfo()
                // A null result leaves pendingUpdate unchanged. Otherwise it is set or cleared
                // depending on whether an update is available.
                if (info != null) {
                    val available = info.isUpdateAvailable()
                    if (available) {
                        _state.update {
                            it.copy(pendingUpdate = info)
                        }
                    } else {
                        _state.update {
                            it.copy(pendingUpdate = null)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed update check is silently ignored.
            }
        }
    }

    /**
     * Only shows a notice; no data is exported.
     */
    override fun exportData() {
        _state.update {
            it.copy(errorMessage = "Экспорт не выполнен: функция пока недоступна.")
        }
    }

    /**
     * Only shows a notice; no request is sent and the account stays active.
     */
    override fun requestAccountDeletion() {
        _state.update {
            it.copy(
                errorMessage = "Удаление не выполнено: серверный сценарий пока недоступен. Аккаунт остался активен."
            )
        }
    }

    /**
     * An unknown or null tab name restores nothing. The conversation id is restored with any tab,
     * but its messages are loaded only for the chat tab: cached messages first, then the server
     * copy.
     */
    override fun restoreActivityState(tabName: String?, conversationId: String?) {
        tabName?.let { AppTab.entries.find { t -> t.name == it } }?.let { t ->
            _state.update { it.copy(activeTab = t, activeConversationId = conversationId) }
            if (t == AppTab.CHAT && conversationId != null) {
                _state.update { it.copy(messages = it.messagesCache[conversationId] ?: emptyList()) }
                viewModelScope.launch {
                    runCatching { repo.conversationMessages(conversationId) }.onSuccess { msgs ->
                        _state.update { s ->
                            // Ignore the result if another conversation was opened meanwhile.
                            if (s.activeConversationId != conversationId) return@launch
                            s.copy(
                                messagesCache = s.messagesCache + (conversationId to msgs),
                                messages = msgs
                            )
                        }
                    }
                }
            }
        }
    }

    override fun startUpdateDownload() {
        // Does nothing without a pending update; otherwise the download overload receives the
        // stored update info.
        val u = _state.value.pendingUpdate ?: return
        viewModelScope.launch { startUpdateDownload(u) }
    }

    override fun dismissUpdate() {
        _state.update { it.copy(pendingUpdate = null) }
    }

    /**
     * Opening the chat tab reloads the conversation list and ignores failures. Opening the works
     * tab reloads through selectWorksFilter, which also clears the search text.
     */
    override fun selectTab(tab: AppTab) {
        _state.update { it.copy(activeTab = tab) }
        if (tab == AppTab.CHAT) {
            viewModelScope.launch {
                runCatching { repo.chatHistory() }.onSuccess { rows ->
                    _state.update { it.copy(conversations = rows) }
                }
            }
        }
        if (tab == AppTab.WORKS) selectWorksFilter(_state.value.worksFilter)
    }

    /**
     * Closes one layer per call, in this priority: support chat, editor, operation, quote, chat.
     * Example: with an editor open and an active operation, the first back closes only the editor.
     */
    override fun back() {
        _state.update {
            when {
                it.activeSupportTicket != null -> it.copy(activeSupportTicket = null, supportMessages = emptyList())
                it.editorOpenFor != null -> it.copy(editorOpenFor = null, creationPrompt = "", creationParams = emptyMap())
                it.activeOperation != null -> it.copy(activeOperation = null)
                it.quote != null -> it.copy(quote = null)
                it.activeConversationId != null -> it.copy(activeConversationId = null)
                else -> it
            }
        }
    }

    /**
     * Also clears notices, such as the welcome bonus text, that share errorMessage.
     */
    override fun dismissError() {
        _state.update { it.copy(errorMessage = null) }
    }

}
