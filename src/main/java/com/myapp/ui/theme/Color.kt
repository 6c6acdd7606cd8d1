/*
 * Shared color constants as opaque ARGB values: brand accents first, then a dark and a light
 * palette, which the theme maps into Material color schemes.
 */
package com.myapp.ui.theme

import androidx.compose.ui.graphics.Color

val PrimaryBlue = Color(0xFF2563EB)
val PrimaryBlueVariant = Color(0xFF1D4ED8)
val AccentCyan = Color(0xFF06B6D4)
val EmeraldSuccess = Color(0xFF10B981)
val EmeraldSuccessBg = Color(0xFFD1FAE5)

// Dark Palette
val DarkBackground = Color(0xFF0F172A)
val DarkSurface = Color(0xFF1E293B)
val DarkCardBorder = Color(0xFF334155)
val TextWhite = Color(0xFFF8FAFC)
val TextMuted = Color(0xFF94A3B8)

// Light Palette
val LightBackground = Color(0xFFF8FAFC)
val LightSurface = Color(0xFFFFFFFF)
val LightCardBorder = Color(0xFFE2E8F0)
val TextDark = Color(0xFF0F172A)
val TextLightMuted = Color(0xFF64748B)
