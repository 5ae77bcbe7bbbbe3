package ru.ralmevia.app.ui

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import ru.ralmevia.app.data.DemoRepository
import ru.ralmevia.app.model.AppUiState

/**
 * View model over the local [DemoRepository]; its state starts from the repository's demo bootstrap.
 */
class DemoAppViewModel(
    internal val repo: DemoRepository = DemoRepository(),
) : ViewModel() {
    internal val _state = MutableStateFlow<AppUiState>(repo.bootstrap())
}
