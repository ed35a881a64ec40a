/*
 * Fixed, fully opaque ARGB color constants that the theme file assembles into light and dark
 * Material color schemes.
 */
package au.dorvetec.cskeyboard.app.ui.theme

import androidx.compose.ui.graphics.Color

// Brand and text colors
val Ink = Color(0xFF15140F)
val Ink2 = Color(0xFF3A3833)

val Paper = Color(0xFFFAF6EE)
val BrandOrange = Color(0xFFE8941C)
val Ok = Color(0xFF2BA463)
val Danger = Color(0xFFD63B27)

val Cream2 = Color(0xFFF2EDE2)
val Line = Color(0xFFE8E2D4)
val WarnSoft = Color(0xFFFFF3DA)

// Material 3 surface tiers and muted keycap tones
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFEFEADF)
/**
 * Same value as Ink, so the dark background matches the light scheme's text color.
 */
val BackgroundDark = Color(0xFF15140F)
val SurfaceDark = Color(0xFF2C2C2E)
val SurfaceVariantDark = Color(0xFF3A3A3C)
val OnSurfaceVariantDark = Color(0xFFC9C5BD)
val KeycapMutedLight = Color(0xFFB4B9C2)
val KeycapMutedDark = Color(0xFF48484A)
