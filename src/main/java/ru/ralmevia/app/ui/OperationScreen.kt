package ru.ralmevia.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.ralmevia.app.model.Operation
import ru.ralmevia.app.model.formatRub
import ru.ralmevia.app.model.isFailedWorkStatus
import ru.ralmevia.app.model.isWorkHistoryTerminal
import ru.ralmevia.app.model.localizedWorkKind
import ru.ralmevia.app.model.shouldShowImageResultPreview
import ru.ralmevia.app.model.shouldShowWorkEditAction

/**
 * The active operation: status and progress while it runs, then its result. A finished image can
 * be edited by an instruction, which starts a new operation.
 */
@Composable
internal fun OperationScreen(operation: Operation, busy: Boolean, viewModel: AppViewModel) {
    val context = LocalContext.current
    val terminal = isWorkHistoryTerminal(operation.status)
    val showPreview = shouldShowImageResultPreview(operation.kind, operation.status, operation.resultUrl)
    var instruction by rememberSaveable(operation.id) { mutableStateOf("") }
    Surface(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(operation.title.ifBlank { localizedWorkKind(operation.kind) }, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(localizedWorkKind(operation.kind), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Статус: ${operationStatusLocalized(operation.status)}")
            if (!terminal) {
                LinearProgressIndicator(progress = { operation.progress.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
                Text("Готово на ${operation.progress}%", style = MaterialTheme.typography.bodySmall)
            }
            operation.cost?.let { Text("Стоимость: ${formatRub(it)}", style = MaterialTheme.typography.bodySmall) }
            operation.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (showPreview) {
                AsyncImage(
                    model = operation.resultUrl,
                    contentDescription = "Результат",
                    modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Fit,
                )
            } else if (terminal && !isFailedWorkStatus(operation.status) && !operation.resultUrl.isNullOrBlank()) {
                OutlinedButton(onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW)
                                .setDataAndType(Uri.parse(operation.resultUrl), operation.resultMimeType)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                }) { Text("Открыть результат") }
            }
            if (showPreview && shouldShowWorkEditAction(operation.kind)) {
                OutlinedTextField(
                    value = instruction,
                    onValueChange = { instruction = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Что изменить на картинке") },
                )
                Button(
                    onClick = {
                        val url = operation.resultUrl.orEmpty()
                        val production = viewModel as? ProductionAppViewModel
                        if (operation.kind == "advertising_image" || production == null) {
                            viewModel.editAdvertisingImage(url, instruction)
                        } else {
                            production.editWorkImage(url, instruction, operation.kind)
                        }
                    },
                    enabled = !busy && instruction.trim().length >= 3,
                ) { Text("Изменить картинку") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = viewModel::refreshOperation) { Text("Обновить") }
                if (!terminal) OutlinedButton(onClick = viewModel::cancelOperation) { Text("Отменить") }
                TextButton(onClick = viewModel::back) { Text("Назад") }
            }
        }
    }
}

private fun operationStatusLocalized(status: String): String = when (status.trim().lowercase()) {
    "queued", "pending", "created" -> "в очереди"
    "running", "processing", "in_progress" -> "выполняется"
    "completed", "done" -> "готово"
    "failed", "error" -> "ошибка"
    "cancelled", "canceled" -> "отменено"
    "partial" -> "готово частично"
    else -> status
}
