/*
 * Renders the chat tab: ChatScreen shows ConversationList while no conversation is open, and
 * otherwise the open conversation with a model menu, a web-search chip, an optional price warning,
 * the message list and an input row. All data comes in as parameters and every user action leaves
 * through a callback, so this code changes only UI-local state: the draft text, the attached
 * photo, the dismissed warning, the menu's open flag and whether the "Новый ответ" button is
 * shown. A LaunchedEffect watches the message count and the sending flag, and either shows that
 * button or scrolls to the newest message. Price labels, warnings and grouping of the model menu
 * come from the model helpers chatPriceBadge, chatPriceWarning and groupChatModels.
 */
package ru.ralmevia.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.ralmevia.app.model.ChatMessage
import ru.ralmevia.app.model.Conversation
import ru.ralmevia.app.model.ModelInfo
import ru.ralmevia.app.model.chatPriceBadge
import ru.ralmevia.app.model.chatPriceWarning
import ru.ralmevia.app.model.formatRub
import ru.ralmevia.app.model.groupChatModels
import ru.ralmevia.app.model.shouldShowChatPhotoPicker
import ru.ralmevia.app.model.shouldShowChatPriceWarning

/** Chat tab: the conversation list, or the open conversation with its model and input. */
@Composable
fun ChatScreen(
    modifier: Modifier,
    conversations: List<Conversation>,
    activeConversationId: String?,
    messages: List<ChatMessage>,
    isSending: Boolean,
    availableModels: List<ModelInfo>,
    selectedModelId: String,
    webSearchEnabled: Boolean,
    onSelectConversation: (String) -> Unit,
    onNewConversation: () -> Unit,
    onDeleteConversation: (String) -> Unit,
    onSend: (String) -> Unit,
    onSendPhoto: (String, String) -> Unit,
    onSelectModel: (String) -> Unit,
    onToggleWeb: () -> Unit,
) {
    // With no open conversation, only the list is composed and the function returns, so the draft,
    // the picker and the scroll state below are created only for an open conversation.
    if (activeConversationId == null) {
        ConversationList(modifier, conversations, onSelectConversation, onNewConversation, onDeleteConversation)
        return
    }
    // selectedModel is null when selectedModelId is not in availableModels. Then warning is null,
    // the menu button reads "Выбрать модель" and the photo button is hidden.
    val selectedModel = availableModels.firstOrNull { it.id == selectedModelId }
    val warning = selectedModel?.chatPriceWarning()
    // The warning is dismissed for one model only; choosing another model shows its own again.
    var dismissedWarningFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Both values are keyed by activeConversationId, so opening another conversation starts with
    // an empty draft and no photo. The URI is kept as a String, so it can go into saved state.
    var text by rememberSaveable(activeConversationId) { mutableStateOf("") }
    var photoUri by rememberSaveable(activeConversationId) { mutableStateOf<String?>(null) }
    // A cancelled pick returns null and keeps the photo that was attached before.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) photoUri = uri.toString()
    }
    val listState = rememberLazyListState()
    // This flag uses plain remember, not saved state, so it is false again after the activity is
    // recreated.
    val showNewReplyButton = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The keys are the message count and isSending, so the effect reruns when a message is added
    // or removed or sending starts or stops, but not when a message's text changes in place.
    LaunchedEffect(messages.size, isSending) {
        // A reply that arrives while the user reads older messages only shows the button.
        if (listState.canScrollForward && messages.lastOrNull()?.fromUser == false) {
            showNewReplyButton.value = true
        } else {
            scrollToNewestAndHideReplyButton(messages, isSending, listState, showNewReplyButton)
        }
    }

    Column(modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChatModelMenu(availableModels, selectedModel, selectedModelId, onSelectModel, Modifier.weight(1f))
            FilterChip(selected = webSearchEnabled, onClick = onToggleWeb, label = { Text("Поиск в интернете") })
        }
        // The card shows only for a non-blank warning, a non-null model id and an id different
        // from the dismissed one; the orEmpty below only satisfies the nullable type.
        if (shouldShowChatPriceWarning(selectedModelId, dismissedWarningFor, warning)) {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(Modifier.padding(12.dp)) {
                    Text(warning.orEmpty(), style = MaterialTheme.typography.bodySmall)
                    // Only the current id is stored, so moving to another model whose level is
                    // HIGH or VERY_HIGH brings its warning back.
                    TextButton(onClick = { dismissedWarningFor = selectedModelId }) { Text("Понятно") }
                }
            }
        }
        // weight(1f) gives the message list all the height left after the header row, the warning,
        // the photo row and the input row.
        Box(Modifier.weight(1f)) {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are built by index over messages; the key and content type go through
                // ChatItemKey and ChatItemContentType, with lambdas that read the message id and
                // whether it is from the user.
                items(
                    count = messages.size,
                    key = ChatItemKey({ (it as ChatMessage).id }, messages),
                    contentType = ChatItemContentType({ if ((it as ChatMessage).fromUser) "user" else "reply" }, messages),
                ) { index -> MessageBubble(messages[index]) }
                // The typing row sits after every message under its own fixed key, and exists only
                // while isSending is true.
                if (isSending) item(key = "sending") { Text("Печатает…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            if (showNewReplyButton.value) {
                // The click runs the same helper as the effect, inside a coroutine from
                // rememberCoroutineScope, with the messages and isSending of the current
                // composition.
                Button(
                    onClick = { scope.launch { scrollToNewestAndHideReplyButton(messages, isSending, listState, showNewReplyButton) } },
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) { Text("Новый ответ") }
            }
        }
        // This preview row is shown only while a photo is attached; "Убрать фото" drops it without
        // sending anything.
        photoUri?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(model = it, contentDescription = "Прикреплённое фото", modifier = Modifier.size(48.dp), contentScale = ContentScale.Crop)
                TextButton(onClick = { photoUri = null }) { Text("Убрать фото") }
            }
        }
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Сообщение") },
                maxLines = 5,
            )
            // The picker button is shown only for a model with supportsVision. A photo attached
            // earlier stays attached after switching to a model without it, and is still sent
            // through onSendPhoto.
            if (shouldShowChatPhotoPicker(selectedModel)) {
                OutlinedButton(
                    onClick = { photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    enabled = !isSending,
                ) { Text("Фото") }
            }
            // With a photo, onSendPhoto gets the untrimmed text, which may be blank, and the URI
            // string; otherwise onSend gets the text. The draft and the photo are cleared right
            // after the callback returns. The button is enabled when nothing is sending and there
            // is either non-blank text or a photo.
            Button(
                onClick = {
                    val photo = photoUri
                    if (photo != null) onSendPhoto(text, photo) else onSend(text)
                    text = ""
                    photoUri = null
                },
                enabled = !isSending && (text.isNotBlank() || photoUri != null),
            ) { Text("Отправить") }
        }
    }
}

@Composable
private fun ConversationList(
    modifier: Modifier,
    conversations: List<Conversation>,
    onSelectConversation: (String) -> Unit,
    onNewConversation: () -> Unit,
    onDeleteConversation: (String) -> Unit,
) {
    // The "Новый чат" button always comes first; the "Чатов пока нет" line is added only when the
    // list is empty.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Button(onClick = onNewConversation, modifier = Modifier.fillMaxWidth()) { Text("Новый чат") } }
        if (conversations.isEmpty()) {
            item { Text("Чатов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Conversations are keyed by id, and LazyColumn throws on duplicate keys, so ids must be
        // unique here. A blank title is shown as "Новый чат".
        items(conversations, key = { it.id }) { conversation ->
            Card(onClick = { onSelectConversation(conversation.id) }, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(conversation.title.ifBlank { "Новый чат" }, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(
                            conversation.lastMessage,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                        )
                    }
                    // Delete calls the callback at once, with no confirmation here; a tap anywhere
                    // else on the card opens the conversation.
                    IconButton(onClick = { onDeleteConversation(conversation.id) }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Удалить чат")
                    }
                }
            }
        }
    }
}

/** The model button with a menu grouped into free and PRO models, each with its price badge. */
@Composable
private fun ChatModelMenu(
    models: List<ModelInfo>,
    selectedModel: ModelInfo?,
    selectedModelId: String,
    onSelectModel: (String) -> Unit,
    modifier: Modifier,
) {
    // The menu opens from the button and closes on a dismiss request or after a selection.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton(onClick = { expanded = true }, modifier = Modifier.fillMaxWidth()) {
            Column {
                Text(selectedModel?.name ?: "Выбрать модель", maxLines = 1)
                selectedModel?.let { Text(it.chatPriceBadge(), style = MaterialTheme.typography.labelSmall, maxLines = 1) }
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // groupChatModels returns at most two groups, "Бесплатные" then "PRO", and leaves out
            // empty ones. Each group title is a plain Text, not a clickable menu item.
            groupChatModels(models).forEach { (group, groupModels) ->
                Text(
                    group,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
                // Each row gets selectedModelId so ModelRowContent and ModelSelectedMark can
                // compare it against that row's model; choosing a row reports its id and closes
                // the menu.
                groupModels.forEach { m ->
                    DropdownMenuItem(
                        text = { ModelRowContent(m, selectedModelId) },
                        onClick = {
                            onSelectModel(m.id)
                            expanded = false
                        },
                        trailingIcon = { ModelSelectedMark(m, selectedModelId) },
                    )
                }
            }
        }
    }
}

@Composable
private fun MessageBubble(message: ChatMessage) {
    // User messages are aligned to the right and replies to the left, each capped at 320 dp wide.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.fromUser) Alignment.CenterEnd else Alignment.CenterStart) {
        Card(
            modifier = Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (message.fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            ),
        ) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // An attached image is drawn above the text, cropped to 160 dp.
                message.imageUri?.let {
                    AsyncImage(model = it, contentDescription = "Фото", modifier = Modifier.size(160.dp), contentScale = ContentScale.Crop)
                }
                Text(message.text)
                // The footer is shown only for replies that have a model or a cost. Example: model
                // "m" with costUsd 0.012 gives "m · Списано 1.20 ₽", because formatRub multiplies
                // by 100 and uses the default locale's decimal separator.
                if (!message.fromUser && (message.model != null || message.costUsd != null)) {
                    Text(
                        listOfNotNull(message.model, message.costUsd?.let { "Списано ${formatRub(it)}" }).joinToString(" · "),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
