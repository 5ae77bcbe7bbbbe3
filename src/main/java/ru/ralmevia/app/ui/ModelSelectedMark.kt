/*
 * Draws the trailing selection marker of a model row: a check icon when the model's id matches the
 * selected id, else an empty spacer.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.ralmevia.app.model.ModelInfo

@Composable
internal fun ModelSelectedMark(m: ModelInfo, selectedModelId: String) {
    if (m.id == selectedModelId) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = "Выбрана",
        )
    } else {
        // 24 dp matches the default Material icon size, so text stays aligned across selected and
        // unselected rows.
        Spacer(Modifier.width(24.dp))
    }
}
