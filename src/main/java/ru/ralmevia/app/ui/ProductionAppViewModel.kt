package ru.ralmevia.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.str
import ru.ralmevia.app.model.themeModeFromStoredName

class ProductionAppViewModel(
    private val repo: BackendRepository,
    private val appContext: Context,
) : AppViewModel() {
    private var worksRequestId = 0
    private val updateCheckStarted = AtomicBoolean(false)
    private val appPreferences: SharedPreferences =
        appContext.getSharedPreferences("ralmevia_preferences", Context.MODE_PRIVATE)
    private val _state = MutableStateFlow(
        AppUiState(
            tab = AppTab.HOME,
            themeMode = themeModeFromStoredName(appPreferences.getString("theme_mode", null)),
        )
    )
    override val state: StateFlow<AppUiState> = _state.asStateFlow()

    init {
        if (repo.isAuthenticated()) {
            _state.update { it.copy(isAuthenticated = true) }
            bootstrap()
        }
    }

    private val _diagnostics = MutableStateFlow<List<String>>(emptyList())
    val diagnostics: StateFlow<List<String>> = _diagnostics.asStateFlow()

    override fun signInWithTelegram() {
        viewModelScope.launch {
            try {
                // The health check runs without auth, so it works before sign-in.
                val resp = repo.api.call("GET", "health", auth = false)
                _state.update {
                    it.copy(
                        notice = "Откройте @RalmeVia_bot и нажмите /start android для входа. Health: ${resp.str("status")}",
                    )
                }
            } catch (error: Exception) {
                _state.update { it.copy(notice = "Не удалось подключиться к серверу: ${error.message}") }
            }
        }
    }

    override fun checkLogin() {
        viewModelScope.launch {
            try {
                // Any failure, whether network or auth, is treated as not logged in and shows the
                // bot hint.
                repo.api.call("GET", "me")
                _state.update { it.copy(isAuthenticated = true) }
                bootstrap()
            } catch (error: Exception) {
                _state.update { it.copy(notice = "Войдите через @RalmeVia_bot") }
            }
        }
    }

    private fun diag(tag: String, msg: String) {
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val line = "$ts [$tag] $msg"
        Log.i("RalmeVia", line)
        // Only the newest 20 lines are kept. With 20 already stored, adding one drops the oldest.
        _diagnostics.update { (it + line).takeLast(20) }
    }

    fun signInWithInitData(initData: String) {
        // Only the length of the init data is logged, never its content.
        diag("AUTH", "signInWithInitData called (${initData.length} chars)")
        // A second call after sign-in, or once the state is ready, returns here so the app does
        // not sign in and bootstrap twice.
        if (_state.value.isAuthenticated || _state.value.ready) { diag("AUTH", "already authed, skip"); return }
        viewModelScope.launch {
            try {
                diag("AUTH", "POST /auth/telegram …")
                val welcomeBonusGranted = repo.signInWithTelegram(initData)
                diag("AUTH", "200 OK, saved to Vault, bootstrapping…")
                _state.update {
                    it.copy(
                        isAuthenticated = true,
                        loading = true,
                        notice = if (welcomeBonusGranted) {
                            "🎁 Приветственный бонус 50 ₽ начислен на баланс — спасибо, что с нами!"
                        } else {
                            // A null notice clears whatever notice was shown before.
                            null
                        },
                    )
                }
                bootstrap()
            } catch (error: Exception) {
                // The exception class name is included because the message alone may be null.
                diag("AUTH", "ERROR: ${error.javaClass.simpleName}: ${error.message}")
                Log.e("RalmeVia", "signInWithInitData failed", error)
                _state.update { it.copy(notice = "Ошибка входа: ${error.message}") }
            }
        }
    }

    override fun cancelLogin() {
        // Only the UI flag is reset here. The repository is not touched.
        _state.update { it.copy(isAuthenticated = false) }
    }

    override fun enterDemo() {
        // Demo mode reuses the same health-check prompt as Telegram sign-in.
        signInWithTelegram()
    }

}
