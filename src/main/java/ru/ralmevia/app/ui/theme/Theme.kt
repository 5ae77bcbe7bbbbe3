/*
 * Builds the app's Material 3 theme from a fixed palette, shared rounded shapes, and a light and a
 * dark color scheme. RalmeviaTheme chooses one scheme from the theme mode, then wraps its content
 * in MaterialTheme.
 */
package ru.ralmevia.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.ralmevia.app.model.ThemeMode

private val Forest = Color(0xFF175B3D)
private val ForestLight = Color(0xFFA8D9B5)
private val Amber = Color(0xFFF4B544)
private val Paper = Color(0xFFFFFCF6)
private val Mist = Color(0xFFF2F5EF)
private val Night = Color(0xFF111A16)
private val DarkSurface = Color(0xFF1B2721)
private val DarkVariant = Color(0xFF293A31)

/**
 * Corner radii grow from 8 dp to 32 dp with each size step, and both color schemes use these
 * shapes.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(28.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * Roles not set here keep the defaults from lightColorScheme.
 */
private val LightScheme: ColorScheme = lightColorScheme(
    primary = Forest,
    onPrimary = Color.White,
    secondary = Amber,
    onSecondary = Color(0xFF3B2600),
    background = Mist,
    surface = Paper,
    onSurface = Color(0xFF1B1F1B),
    surfaceVariant = Color(0xFFE8F1E8),
)

/**
 * onSurface is not set here, so the dark scheme uses the darkColorScheme default for it, while
 * secondary and onSecondary match the light scheme.
 */
private val DarkScheme: ColorScheme = darkColorScheme(
    primary = ForestLight,
    onPrimary = Color(0xFF073A1C),
    secondary = Amber,
    onSecondary = Color(0xFF3B2600),
    background = Night,
    surface = DarkSurface,
    surfaceVariant = DarkVariant,
)

@Composable
fun RalmeviaTheme(
    themeMode: ThemeMode? = null,
    content: @Composable () -> Unit,
) {
    val darkTheme = when (themeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        // A null mode, which is the parameter default, is handled like SYSTEM, so the device's
        // dark setting decides the scheme.
        ThemeMode.SYSTEM, null -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        shapes = AppShapes,
        content = content,
    )
}
