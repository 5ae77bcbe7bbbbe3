/*
 * Lays out the body of a support ticket card as a padded column: a header row with the subject and
 * localized status, the formatted creation date, and an optional preview of the latest message. It
 * is written as a ColumnScope extension, so it can only be called inside a column-scoped parent.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.ralmevia.app.model.SupportTicket

internal class SupportTicketCardContent(
    private val ticket: SupportTicket
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The subject takes weight 1f, so it fills the space left after the status label
                // and keeps the status at the row's end.
                Text(
                    text = ticket.subject,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = ticket.statusLocalized(),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.secondary
                )
            }
            Text(
                text = ticket.createdAt.formatProfileDate(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A blank last message adds no preview line; otherwise at most 120 characters are
            // passed, then clipped to two lines with an ellipsis.
            if (ticket.lastMessage.isNotBlank()) {
                Text(
                    text = ticket.lastMessage.take(120),
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
