package ru.ralmevia.app.ui

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.ThemeMode

class ProductionAppViewModel(application: Application) : AppViewModel(application) {
    private val repo: BackendRepository

    private val appPreferences: SharedPreferences

    private val updateCheckStarted = AtomicBoolean(false)

    private val _state: MutableStateFlow<AppUiState>

    override fun setTheme(theme: ThemeMode) {
        // Stored as the enum name, so renaming a ThemeMode constant changes the saved value.
        appPreferences.edit().putString("theme_mode", theme.name).apply()
        _state.update { it.copy(theme = theme) }
    }

    override fun setNotifications(enabled: Boolean) {
        _state.update {
            it.copy(exportMessage = "Уведомления приложения настраиваются в настройках Android.")
        }
    }

    override fun refreshSupportMessages() {
        // Without an active ticket nothing is fetched.
        val id = _state.value.activeSupportTicket?.id ?: return
        viewModelScope.launch {
            // On failure the previously loaded messages are kept.
            runCatching { repo.supportMessages(id) }
                .onSuccess { messages -> _state.update { it.copy(supportMessages = messages) } }
        }
    }

    override fun checkForUpdate() {
        // The flag is set before launching and never reset, so the check runs at most once per
        // ViewModel, even if that run fails.
        if (!updateCheckStarted.compareAndSet(false, true)) return
        viewModelScope.launch {
            try {
                // If this read throws, the check ends in the catch below and pendingUpdate stays
                // unchanged.
                repo.getVault().read()
                val info = repo.fetchUpdateInfo()
                // A null result leaves any earlier pendingUpdate in place.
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

    override fun exportData() {
        _state.update {
            it.copy(exportMessage = "Экспорт не выполнен: функция пока недоступна.")
        }
    }

    override fun requestAccountDeletion() {
        _state.update {
            it.copy(
                exportMessage = "Удаление не выполнено: серверный сценарий пока недоступен. Аккаунт остался активен."
            )
        }
    }
}
