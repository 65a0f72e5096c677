/*
 * Wraps app content in MaterialTheme with fixed brand light or dark color schemes chosen by
 * darkTheme, which defaults to the system dark setting, plus custom corner shapes. Inside the
 * theme it derives a text style from the LocalTextStyle in effect there, with locale-specific
 * glyph substitution turned off and the locale pinned to English. It provides that style to
 * content, so text below inherits it unless a caller overrides it.
 */
package app.camerascanner.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.unit.dp

// Бренд-палитра без Material You — системные динамические цвета не используются.

private val LightColors = lightColorScheme(
    primary = Color(0xFF2563EB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFBBDEFB),
    onPrimaryContainer = Color(0xFF0D2A4A),
    secondary = Color(0xFF00897B),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFB2DFDB),
    onSecondaryContainer = Color(0xFF00332E),
    tertiary = Color(0xFFEF6C00),
    onTertiary = Color.White,
    background = Color(0xFFF4F7FE),
    onBackground = Color(0xFF1A1C1E),
    surface = Color.White,
    onSurface = Color(0xFF1A1C1E),
    surfaceVariant = Color.White,
    onSurfaceVariant = Color(0xFF64748B),
    error = Color(0xFFDC2626),
    outline = Color(0xFFE3EBF9),
)

/**
 * The dark scheme mirrors the light one's roles, using lighter accents over dark backgrounds; any
 * role not listed keeps darkColorScheme's default.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    onPrimary = Color(0xFF0D2A4A),
    primaryContainer = Color(0xFF0D47A1),
    onPrimaryContainer = Color(0xFFBBDEFB),
    secondary = Color(0xFF80CBC4),
    onSecondary = Color(0xFF00332E),
    secondaryContainer = Color(0xFF004D40),
    onSecondaryContainer = Color(0xFFB2DFDB),
    tertiary = Color(0xFFFFB74D),
    onTertiary = Color(0xFF3E2700),
    background = Color(0xFF121417),
    onBackground = Color(0xFFE6E8EB),
    surface = Color(0xFF1E2126),
    onSurface = Color(0xFFE6E8EB),
    surfaceVariant = Color(0xFF2C3138),
    onSurfaceVariant = Color(0xFFC2CAD4),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF5A6470),
)

// Скругления форм Material3 по размерам.
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(10.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(22.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Текстовый стиль закреплён на английской локали с выключенным 'locl',
// чтобы системный фолбэк-шрифт не подменял начертания букв под язык устройства.
@Composable
fun CameraScannerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The whole scheme is chosen per composition, so changing darkTheme swaps every color role at
    // once.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = AppShapes,
    ) {
        // Read inside MaterialTheme's content lambda, so the base is whatever text style is in
        // effect at this point.
        val baseStyle = LocalTextStyle.current
        // Keyed on baseStyle, so the copy is rebuilt only when the base style changes and the same
        // instance is reused across other recompositions.
        val textStyle = remember(baseStyle) {
            // "'locl' 0" disables the OpenType localized-forms feature, and together with the
            // English locale list keeps letter shapes from following the device language.
            baseStyle.copy(
                fontFeatureSettings = "'locl' 0",
                localeList = LocaleList(Locale("en")),
            )
        }
        // Content reads the adjusted style as LocalTextStyle.
        ProvideTextStyle(textStyle, content)
    }
}
