package ru.ralmevia.app.model

/**
 * Data class equality compares only these seven fields, so snapshots from states differing
 * elsewhere compare equal.
 */
data class AppRootUiState(
    val isAuthenticated: Boolean,
    val ready: Boolean,
    val onboardingCompleted: Boolean,
    val editorOpenFor: CreationType?,
    val activeSupportTicket: SupportTicket?,
    val pendingUpdate: UpdateInfo?,
    val loginError: String?
) {
    companion object {
        // Copies the root fields from the full app state; the error message is kept only while signed out.
        fun from(state: AppUiState): AppRootUiState = AppRootUiState(
            isAuthenticated = state.isAuthenticated,
            ready = state.ready,
            onboardingCompleted = state.onboardingCompleted,
            editorOpenFor = state.editorOpenFor,
            activeSupportTicket = state.activeSupportTicket,
            pendingUpdate = state.pendingUpdate,
            loginError = state.errorMessage.takeUnless { state.isAuthenticated }
        )
    }
}
