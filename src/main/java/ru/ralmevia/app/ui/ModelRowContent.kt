/*
 * Lays out one model entry as two stacked lines: the name with an optional image-capability label,
 * then a price badge. The selected model's name is drawn in semibold, and the badge switches to
 * the theme's error colour for the two highest price levels.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.ralmevia.app.model.ChatPriceLevel
import ru.ralmevia.app.model.ModelInfo
import ru.ralmevia.app.model.chatModelImageCapabilityLabel
import ru.ralmevia.app.model.chatPriceBadge
import ru.ralmevia.app.model.chatPriceLevel

@Composable
internal fun ModelRowContent(m: ModelInfo, selectedModelId: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name takes all width the label leaves, so a long name ellipsizes on one line
            // instead of pushing the label out.
            Text(
                m.name,
                modifier = Modifier.weight(1f),
                fontWeight = if (m.id == selectedModelId) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The label and its 8 dp gap appear only for models that support vision.
            if (m.supportsVision) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = chatModelImageCapabilityLabel(m),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Text(
            m.chatPriceBadge(),
            style = MaterialTheme.typography.labelSmall,
            color =
                when (m.chatPriceLevel()) {
                    // Every other price level falls back to the muted onSurfaceVariant colour.
                    ChatPriceLevel.HIGH, ChatPriceLevel.VERY_HIGH -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
        )
    }
}
