/*
 * Declares the abstract view model the UI talks to. Subclasses supply one state flow and implement
 * the actions, and the base class derives two filtered flows from that state. rootState and
 * mainScreenState each hold state in viewModelScope from the moment they are created, and each
 * emits only when its own comparison sees a change. Factory hands a prebuilt instance to the
 * lifecycle provider. The top-level helpers create ids and map creation types to backend kind
 * strings.
 */
package ru.ralmevia.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import java.util.UUID

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

import ru.ralmevia.app.data.ApiClient
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AdvertisingReference
import ru.ralmevia.app.model.AppRootUiState
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.CreationType
import ru.ralmevia.app.model.SupportTicket
import ru.ralmevia.app.model.ThemeMode
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.WorksFilter
import ru.ralmevia.app.model.sameVisibleMainScreenAs

abstract class AppViewModel : ViewModel() {
    /**
     * This is the single source for both derived flows, so a subclass must have it ready before
     * either of them is first read.
     */
    abstract val state: StateFlow<AppUiState>
    /**
     * Built lazily so the abstract state is not read while the base class is being constructed;
     * NONE means first access is unsynchronized. Eagerly starts collecting at once, and seeding
     * with AppRootUiState.from(state.value) gives a value before the first emission.
     * distinctUntilChanged then drops root states equal to the previous one.
     */
    val rootState: StateFlow<AppRootUiState> by lazy(LazyThreadSafetyMode.NONE) {
        state
            .map(AppRootUiState::from)
            .distinctUntilChanged()
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                AppRootUiState.from(state.value),
            )
    }

    /**
     * Passes on a new AppUiState only when sameVisibleMainScreenAs returns false against the last
     * value kept. Changes that this comparison ignores leave the value here behind state until a
     * visible change arrives.
     */
    val mainScreenState: StateFlow<AppUiState> by lazy(LazyThreadSafetyMode.NONE) {
        state
            .distinctUntilChanged { previous, current -> previous.sameVisibleMainScreenAs(current) }
            .stateIn(
                viewModelScope,
                SharingStarted.Eagerly,
                state.value,
            )
    }

    /**
     * Open with a no-op default, so a subclass that keeps no activity state need not override it;
     * either argument may be null.
     */
    open fun restoreActivityState(tabName: String?, conversationId: String?) = Unit
    abstract fun signInWithTelegram()
    abstract fun cancelLogin()
    abstract fun checkLogin()
    abstract fun enterDemo()
    abstract fun completeOnboarding()
    abstract fun skipOnboarding()
    abstract fun selectTab(tab: AppTab)
    abstract fun openSupportChat(ticket: SupportTicket)
    abstract fun closeSupportChat()
    abstract fun selectConversation(id: String?)
    abstract fun newConversation()
    abstract fun deleteConversation(id: String)
    abstract fun selectModel(modelId: String)
    abstract fun selectImageModel(modelId: String)
    abstract fun toggleWebSearch()
    abstract fun clearContext()
    abstract fun sendMessage(text: String)
    abstract fun sendMessageWithPhoto(text: String, imageUri: String)
    abstract fun attachReferenceImage(uri: String?)
    abstract fun sendVoice(transcribedText: String)
    abstract fun openEditor(type: CreationType)
    abstract fun selectCreationType(type: CreationType)
    abstract fun refreshCreationCatalogs()
    abstract fun setCreationParam(key: String, value: String)
    abstract fun create()
    abstract fun openWork(work: WorkItem)
    abstract fun closeEditor()
    abstract fun selectWorksFilter(filter: WorksFilter)
    abstract fun searchWorks(query: String)
    abstract fun loadMoreWorks()
    abstract fun refreshWorks()
    abstract fun refreshProfileHistory()
    abstract fun refreshSupportMessages()
    abstract fun toggleFavorite(workId: String)
    abstract fun setTheme(theme: ThemeMode)
    abstract fun setNotifications(enabled: Boolean)
    abstract fun exportData()
    abstract fun requestAccountDeletion()
    abstract fun signOut()
    abstract fun refreshOperation()
    abstract fun cancelOperation()
    abstract fun openSupportTicket(subject: String, text: String)
    abstract fun sendSupportMessage(text: String)
    abstract fun createTopup(amount: Double, comment: String)
    abstract fun back()
    abstract fun updatePrompt(prompt: String)
    abstract fun calculateQuote(kind: String, params: Map<String, String>)
    abstract fun confirmQuote()
    abstract fun dismissQuote()
    abstract fun createAdvertisingQuote()
    abstract fun confirmAdvertisingQuote()
    abstract fun uploadAdvertisingReference(uri: String, role: String)
    abstract fun attachAdvertisingReference(reference: AdvertisingReference)
    abstract fun removeAdvertisingReference(assetId: String)
    abstract fun prepareAdvertisingPrompt()
    abstract fun editAdvertisingPrompt(prompt: String)
    abstract fun approveAdvertisingPrompt(prompt: String)
    abstract fun discardAdvertisingDraft()
    abstract fun editAdvertisingImage(sourceUrl: String, prompt: String)
    abstract fun dismissError()
    abstract fun dismissUpdate()
    abstract fun checkForUpdate()
    abstract fun startUpdateDownload()

    /**
     * Ignores modelClass and returns the same delegate on every call, so the provider receives the
     * prebuilt instance instead of building one. The unchecked cast fails at the caller if the
     * requested class is not the delegate's type.
     */
    class Factory(
        private val delegate: AppViewModel,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = delegate as T
    }
}

/**
 * Returns a random UUID string, distinct on each call.
 */
internal fun newId(): String = UUID.randomUUID().toString()

internal fun nowString(): String = "сейчас"

/**
 * Exposes the repository's api property through a function call.
 */
fun BackendRepository.api(): ApiClient = api

/**
 * Several creation types share one kind string: EDIT, STUDIO_PRODUCT and STUDIO_PERSON all give
 * image_edit, and the five music types all give music_generate. The when has no else branch and
 * covers every CreationType, so a new constant must be mapped here before this compiles.
 */
fun backendKind(type: CreationType): String = when (type) {
    CreationType.TEXT -> "image_generate"
    CreationType.IMAGE -> "image_generate"
    CreationType.ADVERTISING_IMAGE -> "advertising_image"
    CreationType.EDIT, CreationType.STUDIO_PRODUCT, CreationType.STUDIO_PERSON -> "image_edit"
    CreationType.TTS_SINGLE, CreationType.TTS_DIALOG -> "tts_single"
    CreationType.MUSIC_VOCAL, CreationType.MUSIC_INSTRUMENTAL, CreationType.MUSIC_OWN_LYRICS,
    CreationType.MUSIC_EXTEND, CreationType.MUSIC_COVER -> "music_generate"
    CreationType.VIDEO -> "image_generate"
}
