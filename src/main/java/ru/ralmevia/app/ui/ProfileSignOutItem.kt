/*
 * Renders a 4 dp spacer, then a full-width outlined button whose label is the caller's content
 * lambda; pressing it sets the caller's showSignOutDialog flag to true.
 */
package ru.ralmevia.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The flag is only set to true here; setting it back is left to the caller.
 */
@Composable
internal fun LazyItemScope.ProfileSignOutItem(
    showSignOutDialog: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit
) {
    Spacer(modifier = Modifier.height(4.dp))
    // Opens the sign-out confirmation dialog
    val onClick: () -> Unit = remember(showSignOutDialog) {
        { showSignOutDialog.value = true }
    }
    // heightIn sets a 48 dp minimum, so taller content can still grow the button.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        content = content
    )
}
