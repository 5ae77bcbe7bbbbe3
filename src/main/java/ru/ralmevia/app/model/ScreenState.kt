/*
 * Sealed screen states where the covariant T lets every Nothing-typed state fit any
 * ScreenState<T>.
 */
package ru.ralmevia.app.model

sealed class ScreenState<out T> {
    data object Loading : ScreenState<Nothing>()
    /**
     * Only Success carries data.
     */
    data class Success<T>(val data: T) : ScreenState<T>()
    data class Error(val message: String, val code: String? = null) : ScreenState<Nothing>()
    data object Offline : ScreenState<Nothing>()
    data object Empty : ScreenState<Nothing>()
}
