/*
 * Picks which tab screen to compose from one shared AppUiState. The class is itself a composable
 * lambda, so it can be handed over as content. The constructor only stores callbacks, padding and
 * a State holder, and all the work happens in invoke. Because state.value is read during
 * composition, Compose recomposes this content whenever the held state changes, so a tab switch
 * swaps the screen and field updates refresh it. Each screen gets its slice of the state plus the
 * callbacks it raises, and every branch applies the same padding.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.CreationType
import ru.ralmevia.app.model.SupportTicket
import ru.ralmevia.app.model.ThemeMode
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.WorksFilter

// Shows the screen of the currently active tab inside the scaffold padding.
internal class MainScreenTabContent(
    private val padding: PaddingValues,
    private val onTabSelected: (AppTab) -> Unit,
    private val onSelectConversation: (String) -> Unit,
    private val onNewConversation: () -> Unit,
    private val onDeleteConversation: (String) -> Unit,
    private val onSend: (String) -> Unit,
    private val onSendPhoto: (String, String) -> Unit,
    private val onSelectModel: (String) -> Unit,
    private val onToggleWeb: () -> Unit,
    private val onSelectCreationType: (CreationType) -> Unit,
    private val onOpenEditor: (CreationType) -> Unit,
    private val onSelectWorksFilter: (WorksFilter) -> Unit,
    private val onSearchWorks: (String) -> Unit,
    private val onRefreshWorks: () -> Unit,
    private val onLoadMoreWorks: () -> Unit,
    private val onToggleFavorite: (String) -> Unit,
    private val onOpenWork: (WorkItem) -> Unit,
    private val onSignOut: () -> Unit,
    private val onCreateTopup: (Double, String?) -> Unit,
    private val onOpenSupportTicket: (String, String) -> Unit,
    private val onOpenSupportChat: (SupportTicket) -> Unit,
    private val onRefreshHistory: () -> Unit,
    private val onSetTheme: (ThemeMode) -> Unit,
    private val onSetNotifications: (Boolean) -> Unit,
    private val onExportData: () -> Unit,
    private val onRequestDeletion: () -> Unit,
    private val state: State<AppUiState>,
) : @Composable () -> Unit {
    /**
     * Reads activeTab on each composition, and exactly one branch runs, so only the active tab's
     * screen is in the composition and the previous one leaves it when the tab changes.
     */
    @Composable
    override fun invoke() {
        when (state.value.activeTab) {
            // Home shows only summary fields and receives the raw onTabSelected, so it can switch
            // to any tab itself.
            AppTab.HOME -> HomeScreen(
                modifier = Modifier.padding(padding),
                balance = state.value.balance,
                activeOperationsCount = state.value.activeOperationsCount,
                recentWorks = state.value.recentWorks,
                onTabSelected = onTabSelected,
            )

            // Chat receives its list, selection, sending and model fields separately. The
            // callbacks pass through unchanged, so what a send or delete does is decided by
            // whoever builds this class.
            AppTab.CHAT -> ChatScreen(
                modifier = Modifier.padding(padding),
                conversations = state.value.conversations,
                activeConversationId = state.value.activeConversationId,
                messages = state.value.messages,
                isSending = state.value.isSending,
                availableModels = state.value.availableModels,
                selectedModelId = state.value.selectedModelId,
                webSearchEnabled = state.value.webSearchEnabled,
                onSelectConversation = onSelectConversation,
                onNewConversation = onNewConversation,
                onDeleteConversation = onDeleteConversation,
                onSend = onSend,
                onSendPhoto = onSendPhoto,
                onSelectModel = onSelectModel,
                onToggleWeb = onToggleWeb,
            )

            // onOpenChat is built with remember keyed on onTabSelected, so the same lambda
            // instance is reused across recompositions and only replaced when a different
            // onTabSelected is passed in. Calling it always asks for the CHAT tab.
            AppTab.CREATE -> CreateScreen(
                modifier = Modifier.padding(padding),
                selected = state.value.selectedCreation,
                balance = state.value.balance,
                onSelectCreationType = onSelectCreationType,
                onOpenEditor = onOpenEditor,
                onOpenChat = remember(onTabSelected) { { onTabSelected(AppTab.CHAT) } },
            )

            // Works gets loading, loadingMore and hasMore together with error and query, which
            // lets the screen tell a first load from a next-page load.
            AppTab.WORKS -> WorksScreen(
                modifier = Modifier.padding(padding),
                works = state.value.works,
                selectedFilter = state.value.worksFilter,
                loading = state.value.worksLoading,
                loadingMore = state.value.worksLoadingMore,
                hasMore = state.value.worksHasMore,
                error = state.value.worksError,
                query = state.value.worksQuery,
                onFilterSelected = onSelectWorksFilter,
                onSearch = onSearchWorks,
                onRefresh = onRefreshWorks,
                onLoadMore = onLoadMoreWorks,
                onToggleFavorite = onToggleFavorite,
                onOpenWork = onOpenWork,
            )

            // Unlike the other branches, Profile is given the whole AppUiState instead of picked
            // fields, so it reads whatever it needs from the current snapshot.
            AppTab.PROFILE -> ProfileScreen(
                modifier = Modifier.padding(padding),
                state = state.value,
                onSignOut = onSignOut,
                onCreateTopup = onCreateTopup,
                onOpenSupportTicket = onOpenSupportTicket,
                onOpenSupportChat = onOpenSupportChat,
                onRefreshHistory = onRefreshHistory,
                onSetTheme = onSetTheme,
                onSetNotifications = onSetNotifications,
                onExportData = onExportData,
                onRequestDeletion = onRequestDeletion,
            )
        }
    }
}
