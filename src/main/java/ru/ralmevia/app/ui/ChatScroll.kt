/*
 * Animates the chat list to its newest row, then hides the new-reply button.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import ru.ralmevia.app.model.ChatMessage

internal suspend fun scrollToNewestAndHideReplyButton(
    messages: List<ChatMessage>,
    isSending: Boolean,
    listState: LazyListState,
    showNewReplyButton: MutableState<Boolean>,
) {
    // Sending adds one row after the messages; an empty, idle list gives -1 and skips scrolling.
    val lastIndex = messages.lastIndex + if (isSending) 1 else 0
    if (lastIndex >= 0) {
        listState.animateScrollToItem(lastIndex)
    }
    showNewReplyButton.value = false
}
