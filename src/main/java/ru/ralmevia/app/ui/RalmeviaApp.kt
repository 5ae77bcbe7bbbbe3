package ru.ralmevia.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.CreationType
import ru.ralmevia.app.model.Quote
import ru.ralmevia.app.model.formatRub
import ru.ralmevia.app.model.isAdvisoryImageQuote

private val onboardingPages = listOf(
    OnboardingPage("Чат с нейросетями", "Бесплатные и PRO-модели, поиск в интернете и разбор фото", "💬"),
    OnboardingPage("Картинки и озвучка", "Генерация и правка изображений, рекламные картинки, озвучка текста", "🎨"),
    OnboardingPage("Честная цена", "Перед запуском видно стоимость, баланс пополняется в профиле", "🪙"),
)

/**
 * The root screen: login, onboarding, the editors, the support chat, the operation view or the
 * main screen, with the quote, update and message dialogs over them. System back closes the
 * innermost open layer through [AppViewModel.back].
 */
@Composable
fun RalmeviaApp(viewModel: AppViewModel) {
    val root by viewModel.rootState.collectAsState()
    val state by viewModel.state.collectAsState()
    val mainState = viewModel.mainScreenState.collectAsState()
    BackHandler(
        enabled = root.isAuthenticated && (root.activeSupportTicket != null || root.editorOpenFor != null ||
            state.activeOperation != null || state.quote != null || state.activeConversationId != null),
    ) { viewModel.back() }

    when {
        !root.isAuthenticated -> LoginScreen(
            error = root.loginError,
            onTelegram = viewModel::signInWithTelegram,
            onCheckLogin = viewModel::checkLogin,
            onDemo = viewModel::enterDemo,
            onCancel = viewModel::cancelLogin,
        )
        !root.onboardingCompleted -> OnboardingScreen(viewModel::completeOnboarding, viewModel::skipOnboarding)
        root.editorOpenFor == CreationType.ADVERTISING_IMAGE -> AdvertisingCreationScreen(
            params = state.creationParams,
            models = state.imageModels,
            selectedModelId = state.selectedImageModelId,
            balance = state.balance,
            references = state.advertisingReferences,
            preview = state.advertisingPromptPreview,
            quote = state.advertisingQuote,
            busy = state.advertisingBusy,
            errorMessage = state.errorMessage,
            approved = state.advertisingPromptApproved,
            onSetParam = viewModel::setCreationParam,
            onSelectModel = viewModel::selectImageModel,
            onUpload = viewModel::uploadAdvertisingReference,
            onRemove = viewModel::removeAdvertisingReference,
            onPrepare = viewModel::prepareAdvertisingPrompt,
            onApprove = viewModel::approveAdvertisingPrompt,
            onEditPrompt = viewModel::editAdvertisingPrompt,
            // The first step asks for the exact price, the second one confirms it and starts the job.
            onContinue = {
                if (state.advertisingQuote == null) viewModel.createAdvertisingQuote() else viewModel.confirmAdvertisingQuote()
            },
            onBack = viewModel::closeEditor,
            onDiscard = viewModel::discardAdvertisingDraft,
        )
        root.editorOpenFor != null -> CreationEditorScreen(state, viewModel)
        root.activeSupportTicket != null -> SupportChatScreen(
            ticket = root.activeSupportTicket!!,
            messages = state.supportMessages,
            onSend = viewModel::sendSupportMessage,
            onRefresh = viewModel::refreshSupportMessages,
            onClose = viewModel::closeSupportChat,
        )
        state.activeOperation != null -> OperationScreen(state.activeOperation!!, state.advertisingBusy, viewModel)
        else -> MainScreen(viewModel, mainState)
    }

    if (!root.isAuthenticated) return
    state.quote?.let { quote ->
        AlertDialog(
            onDismissRequest = viewModel::dismissQuote,
            title = { Text("Стоимость") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (quote.description.isNotBlank()) Text(quote.description)
                    Text(
                        quote.formatPrice(),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    if (isAdvisoryImageQuote(quote.kind)) Text("Цена ориентировочная: итог зависит от модели и результата.")
                    if (!quote.hasEnoughBalance) Text("Недостаточно средств. Пополните баланс.", color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = { Button(onClick = viewModel::confirmQuote) { Text("Подтвердить") } },
            dismissButton = { TextButton(onClick = viewModel::dismissQuote) { Text("Отмена") } },
        )
    }
    root.pendingUpdate?.let { update ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUpdate,
            title = { Text("Доступна версия ${update.latestVersionName}") },
            text = {
                if (update.changelog.isNotBlank()) Text(update.changelog)
            },
            confirmButton = { Button(onClick = viewModel::startUpdateDownload) { Text("Скачать") } },
            dismissButton = { TextButton(onClick = viewModel::dismissUpdate) { Text("Позже") } },
        )
    }
    // The advertising editor shows its error inside the form.
    if (root.editorOpenFor != CreationType.ADVERTISING_IMAGE) {
        state.errorMessage?.let { message ->
            AlertDialog(
                onDismissRequest = viewModel::dismissError,
                text = { Text(message) },
                confirmButton = { TextButton(onClick = viewModel::dismissError) { Text("Понятно") } },
            )
        }
    }
}

@Composable
private fun MainScreen(viewModel: AppViewModel, state: State<AppUiState>) {
    val tabs = remember(viewModel, state) { NavigationBarTabsContent(viewModel::selectTab, state) }
    Scaffold(bottomBar = { NavigationBar { tabs(this) } }) { padding ->
        val content = remember(viewModel, state, padding) {
            MainScreenTabContent(
                padding = padding,
                onTabSelected = viewModel::selectTab,
                onSelectConversation = viewModel::selectConversation,
                onNewConversation = viewModel::newConversation,
                onDeleteConversation = viewModel::deleteConversation,
                onSend = viewModel::sendMessage,
                onSendPhoto = viewModel::sendMessageWithPhoto,
                onSelectModel = viewModel::selectModel,
                onToggleWeb = viewModel::toggleWebSearch,
                onSelectCreationType = viewModel::selectCreationType,
                onOpenEditor = viewModel::openEditor,
                onSelectWorksFilter = viewModel::selectWorksFilter,
                onSearchWorks = viewModel::searchWorks,
                onRefreshWorks = viewModel::refreshWorks,
                onLoadMoreWorks = viewModel::loadMoreWorks,
                onToggleFavorite = viewModel::toggleFavorite,
                onOpenWork = viewModel::openWork,
                onSignOut = viewModel::signOut,
                onCreateTopup = { amount, comment -> viewModel.createTopup(amount, comment.orEmpty()) },
                onOpenSupportTicket = viewModel::openSupportTicket,
                onOpenSupportChat = viewModel::openSupportChat,
                onRefreshHistory = viewModel::refreshProfileHistory,
                onSetTheme = viewModel::setTheme,
                onSetNotifications = viewModel::setNotifications,
                onExportData = viewModel::exportData,
                onRequestDeletion = viewModel::requestAccountDeletion,
                state = state,
            )
        }
        content()
    }
}

@Composable
internal fun NavigationItemIcon(tab: AppTab) {
    Icon(tab.icon, contentDescription = null)
}

@Composable
internal fun NavigationItemLabel(tab: AppTab) {
    Text(tab.title)
}

/**
 * The sparrow mascot: an emoji in a tinted circle, described for accessibility.
 */
@Composable
internal fun MascotImage(modifier: Modifier, description: String) {
    Box(
        modifier = modifier
            .background(MaterialTheme.colorScheme.primaryContainer)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text("🐦", fontSize = 26.sp)
    }
}

@Composable
private fun LoginScreen(
    error: String?,
    onTelegram: () -> Unit,
    onCheckLogin: () -> Unit,
    onDemo: () -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MascotImage(Modifier.size(88.dp).clip(CircleShape), "ВоробИИшка")
        Text("ВоробИИшка", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            "Войдите через Telegram: бот пришлёт ссылку для входа в приложение.",
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        Button(onClick = onTelegram, modifier = Modifier.fillMaxWidth()) { Text("Войти через Telegram") }
        OutlinedButton(onClick = onCheckLogin, modifier = Modifier.fillMaxWidth()) { Text("Проверить вход") }
        OutlinedButton(onClick = onDemo, modifier = Modifier.fillMaxWidth()) { Text("Демо-режим") }
        TextButton(onClick = onCancel) { Text("Отмена") }
    }
}

@Composable
private fun OnboardingScreen(onComplete: () -> Unit, onSkip: () -> Unit) {
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = onboardingPages[index]
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(page.emoji, fontSize = 56.sp)
        Text(page.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(page.subtitle, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("${index + 1} / ${onboardingPages.size}", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(12.dp))
        if (index < onboardingPages.lastIndex) {
            Button(onClick = { index++ }, modifier = Modifier.fillMaxWidth()) { Text("Далее") }
        } else {
            Button(onClick = onComplete, modifier = Modifier.fillMaxWidth()) { Text("Начать") }
        }
        TextButton(onClick = onSkip) { Text("Пропустить") }
    }
}

/** The price of a quote: the server's ruble figure when it gives one, else its dollar cost converted. */
internal fun Quote.formatPrice(): String = if (costRub > 0) costRub.formatRubAmount() else formatRub(cost)
