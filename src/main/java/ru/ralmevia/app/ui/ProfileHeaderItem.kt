/*
 * Renders the profile header in a lazy list item as one full-width, vertically centred row: a
 * circular mascot image, a 12 dp gap, then the account name above a fixed status line.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ralmevia.app.model.AppUiState

@Composable
internal fun LazyItemScope.ProfileHeaderItem(state: AppUiState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Size is applied before clip, so the image is cut to a 54 dp circle; the second argument
        // goes to MascotImage unchanged.
        MascotImage(
            Modifier
                .size(54.dp)
                .clip(CircleShape),
            "ВоробИИшка"
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the image and spacer.
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to a fixed label when accountName is null.
            Text(
                text = state.accountName ?: "Аккаунт",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // Constant text; it does not read state.
            Text(
                text = "Telegram · подключён",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
