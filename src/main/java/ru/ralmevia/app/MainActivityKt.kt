@file:JvmName("MainActivityKt")

package ru.ralmevia.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.ralmevia.app.ui.AppViewModel

/**
 * modelClass is ignored, so asking for another type fails only where the result is used.
 */
fun appViewModelFactory(create: () -> AppViewModel): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = create() as T
}
