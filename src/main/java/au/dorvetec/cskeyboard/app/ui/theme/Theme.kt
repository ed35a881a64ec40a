/*
 * Chooses between two fixed Material 3 color schemes built from the Color constants and provides
 * the chosen one to composable content. A ThemePreference decides the mode, with SYSTEM deferring
 * to the device's dark setting. The result is passed to MaterialTheme, so descendants read their
 * colors from MaterialTheme.colorScheme.
 */
package au.dorvetec.cskeyboard.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Light scheme: orange primary, ink text on paper and white surfaces.
private val LightColors = lightColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    primaryContainer = Ink,
    onPrimaryContainer = Color.White,
    inversePrimary = BrandOrange,
    secondary = Ink,
    onSecondary = Color.White,
    secondaryContainer = Ink,
    onSecondaryContainer = Color.White,
    tertiary = Ink2,
    onTertiary = Color.White,
    tertiaryContainer = Cream2,
    onTertiaryContainer = Ink,
    background = Paper,
    onBackground = Ink,
    surface = SurfaceLight,
    onSurface = Ink,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = Ink2,
    outline = Line,
    outlineVariant = Cream2,
    error = Danger,
    onError = Color.White,
    surfaceTint = SurfaceLight,
    surfaceContainer = SurfaceLight,
    surfaceContainerHigh = SurfaceLight,
    surfaceContainerHighest = SurfaceVariantLight,
    surfaceContainerLow = SurfaceLight,
    surfaceContainerLowest = SurfaceLight,
)

/**
 * In the dark scheme the surface tiers step from BackgroundDark up to SurfaceVariantDark. Because
 * surfaceTint equals surface, tonal elevation blends in the same color and adds no visible tint.
 */
private val DarkColors = darkColorScheme(
    primary = BrandOrange,
    onPrimary = Color.White,
    primaryContainer = SurfaceVariantDark,
    onPrimaryContainer = Color.White,
    inversePrimary = BrandOrange,
    secondary = Color.White,
    secondaryContainer = SurfaceVariantDark,
    onSecondaryContainer = Color.White,
    tertiary = OnSurfaceVariantDark,
    onTertiary = BackgroundDark,
    tertiaryContainer = SurfaceVariantDark,
    onTertiaryContainer = Color.White,
    background = BackgroundDark,
    onBackground = Color.White,
    surface = SurfaceDark,
    onSurface = Color.White,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = OnSurfaceVariantDark,
    outline = KeycapMutedDark,
    outlineVariant = SurfaceVariantDark,
    error = Danger,
    onError = Color.White,
    surfaceTint = SurfaceDark,
    surfaceContainer = SurfaceDark,
    surfaceContainerHigh = SurfaceVariantDark,
    surfaceContainerHighest = SurfaceVariantDark,
    surfaceContainerLow = SurfaceDark,
    surfaceContainerLowest = BackgroundDark,
)

@Composable
fun CSKBTheme(
    preference: ThemePreference = ThemePreference.SYSTEM,
    content: @Composable () -> Unit
) {
    // The when is used as a value, so it must cover every ThemePreference constant; a new constant
    // will not compile until it gets a branch here.
    val dark = when (preference) {
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
    // Both schemes are built once at file level, so switching preference swaps references rather
    // than rebuilding a scheme.
    val colors = if (dark) DarkColors else LightColors

    // Only colors are overridden; typography and shapes keep MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = colors,
        content = content
    )
}
