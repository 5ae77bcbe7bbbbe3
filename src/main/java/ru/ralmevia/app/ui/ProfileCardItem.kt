/*
 * Renders the profile balance card as a lazy-list item, showing the balance from the UI state, a
 * line about a pending top-up ticket when one is given, and two action buttons. The card only
 * reads its constructor values and writes back through the two MutableState holders. The caller
 * owns the dialog flag and the route, and reacts when they change. Pressing top-up raises the
 * dialog flag, and pressing history switches the route to transactions.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.ralmevia.app.model.AppUiState
import ru.ralmevia.app.model.TopupTicket
import ru.ralmevia.app.model.formatRub

/**
 * All inputs are vals fixed for the instance, so a new balance or ticket shows only when the
 * caller builds the item again with new values.
 */
@Suppress("ktlint:standard:function-naming", "PrivatePropertyName")
internal class ProfileCardItem(
    private val state: AppUiState,
    private val latestPending: TopupTicket?,
    private val showTopupDialog: MutableState<Boolean>,
    private val route: MutableState<ProfileRoute>,
) {
    @Composable
    @Suppress("ktlint:compose:content-emitter-check")
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors =
                CardDefaults.cardColors(
                    containerColor = androidx.compose.material3.MaterialTheme.colorScheme.primaryContainer,
                ),
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Доступный баланс",
                    color =
                        androidx.compose.material3.MaterialTheme.colorScheme.onPrimaryContainer,
                    style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // formatRub is applied to the raw balance from state, so the displayed text
                // depends entirely on that helper's formatting.
                Text(
                    text = formatRub(state.balance),
                    color =
                        androidx.compose.material3.MaterialTheme.colorScheme.onPrimaryContainer,
                    style = androidx.compose.material3.MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                )
                // The pending line and its 10 dp spacer appear only when latestPending is
                // non-null; otherwise the 14 dp spacer follows the balance directly.
                latestPending?.let { ticket ->
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Заявка ${ticket.amount.formatRubAmount()} · ожидает подтверждения",
                        color =
                            androidx.compose.material3.MaterialTheme.colorScheme.onPrimaryContainer,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both buttons take weight 1f, so they split the row width evenly after the 10
                    // dp gap, and heightIn keeps each at least 48 dp tall.
                    Button(
                        onClick = { showTopupDialog.value = true },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Text(text = "Пополнить")
                    }
                    OutlinedButton(
                        onClick = { route.value = ProfileRoute.TRANSACTIONS },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Text(text = "История")
                    }
                }
            }
        }
    }
}
