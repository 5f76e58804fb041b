/*
 * Shared colour constants that the screens import by name, such as Blue500 for accents and
 * TextMuted for secondary text.
 */
package com.galvelia.app.ui.theme

import androidx.compose.ui.graphics.Color

val Navy900 = Color(0xFF020617)
val Navy800 = Color(0xFF1E293B)
val Blue500 = Color(0xFF3B82F6)
val Cyan500 = Color(0xFF06B6D4)
val Green500 = Color(0xFF10B981)
val Purple500 = Color(0xFF8B5CF6)
val TextWhite = Color(0xFFF8FAFC)
val TextMuted = Color(0xFF94A3B8)
