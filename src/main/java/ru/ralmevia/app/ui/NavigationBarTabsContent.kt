/*
 * Builds bottom bar items from the same State as the tab content, as a composable lambda over
 * RowScope. Items follow AppTab declaration order, and reading state.value recomposes the bar when
 * activeTab changes.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.ralmevia.app.model.AppTab
import ru.ralmevia.app.model.AppUiState

// One bottom navigation item per tab, the active tab is shown as selected.
internal class NavigationBarTabsContent(
    private val onTabSelected: (AppTab) -> Unit,
    private val state: State<AppUiState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        AppTab.entries.forEach { tab ->
            val selected = state.value.activeTab == tab
            // Remembered per tab, so each item keeps one click lambda until onTabSelected changes.
            val onClick = remember(onTabSelected, tab) { { onTabSelected(tab) } }
            // NavigationBarItem is an extension on RowScope, so it is called on the received
            // scope.
            rowScope.NavigationBarItem(
                selected = selected,
                onClick = onClick,
                icon = { NavigationItemIcon(tab) },
                label = { NavigationItemLabel(tab) },
            )
        }
    }
}
