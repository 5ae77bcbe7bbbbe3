package ru.ralmevia.app.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState

class ProductionAppViewModel(
    private val repo: BackendRepository,
) : AppViewModel() {
    private val _state = MutableStateFlow(AppUiState())

    override fun signOut() {
        viewModelScope.launch {
            // A failed sign-out still resets the local state.
            runCatching { repo.signOut() }
            // Builds a fresh state instead of copying the old one, so no field from the previous
            // session carries over.
            _state.update { AppUiState(AppTab.HOME, false) }
        }
    }

    override fun completeOnboarding() {
        _state.update { it.copy(onboardingCompleted = true) }
    }

    /**
     * Skipping marks onboarding completed, exactly as finishing it does.
     */
    override fun skipOnboarding() {
        _state.update { it.copy(onboardingCompleted = true) }
    }
}
