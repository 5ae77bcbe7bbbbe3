package ru.ralmevia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ralmevia.app.data.BackendRepository
import ru.ralmevia.app.permissions.StartupPermissionsGate
import ru.ralmevia.app.ui.AppViewModel
import ru.ralmevia.app.ui.ProductionAppViewModel
import ru.ralmevia.app.ui.RalmeviaApp
import ru.ralmevia.app.ui.theme.RalmeviaTheme

/**
 * The only activity. The view model outlives configuration changes; the active tab and the open
 * conversation are also kept in the saved state, so they come back after the process is recreated.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: ProductionAppViewModel by viewModels {
        appViewModelFactory {
            ProductionAppViewModel(BackendRepository(graph.api, graph.vault, graph.appContext), graph.appContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedInstanceState?.let {
            viewModel.restoreActivityState(it.getString(KEY_TAB), it.getString(KEY_CONVERSATION))
        }
        handleSignInLink(intent)
        setContent {
            val state by viewModel.state.collectAsState()
            RalmeviaTheme(state.themeMode) {
                StartupPermissionsGate { RalmeviaApp(viewModel) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSignInLink(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val state = viewModel.state.value
        outState.putString(KEY_TAB, state.activeTab.name)
        outState.putString(KEY_CONVERSATION, state.activeConversationId)
    }

    /**
     * A sign-in link (ralmevia://telegram-login?init_data=...) carries the Telegram init data.
     */
    private fun handleSignInLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        intent.data?.getQueryParameter("init_data")?.takeIf { it.isNotBlank() }?.let(viewModel::signInWithInitData)
    }

    private companion object {
        const val KEY_TAB = "active_tab"
        const val KEY_CONVERSATION = "active_conversation_id"
    }
}

/**
 * modelClass is ignored, so asking for another type fails only where the result is used.
 */
fun appViewModelFactory(create: () -> AppViewModel): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
}
