package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.WorkItem
import ru.ralmevia.app.model.formatRub
import ru.ralmevia.app.model.formatWorkDate
import ru.ralmevia.app.model.localizedWorkKind

/** Home tab: balance, the number of running operations and the latest works. */
@Composable
fun HomeScreen(
    modifier: Modifier,
    balance: Double,
    activeOperationsCount: Int,
    recentWorks: List<WorkItem>,
    onTabSelected: (AppTab) -> Unit,
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MascotImage(Modifier.size(54.dp).clip(CircleShape), "ВоробИИшка")
                Spacer(Modifier.width(12.dp))
                Text("Привет!", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
        }
        item {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Баланс", style = MaterialTheme.typography.titleSmall)
                    Text(formatRub(balance), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    Text("Активных операций: $activeOperationsCount", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button(onClick = { onTabSelected(AppTab.CREATE) }, modifier = Modifier.weight(1f)) { Text("Создать") }
                OutlinedButton(onClick = { onTabSelected(AppTab.CHAT) }, modifier = Modifier.weight(1f)) { Text("Открыть чат") }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Последние работы", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                OutlinedButton(onClick = { onTabSelected(AppTab.WORKS) }) { Text("Все работы") }
            }
        }
        if (recentWorks.isEmpty()) {
            item { Text("Пока нет работ", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(recentWorks, key = { it.id }) { work ->
            Card(onClick = { onTabSelected(AppTab.WORKS) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(work.title.ifBlank { localizedWorkKind(work.kind, work.isDialog) }, fontWeight = FontWeight.SemiBold)
                    Text(
                        "${localizedWorkKind(work.kind, work.isDialog)} · ${formatWorkDate(work.createdAt)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
