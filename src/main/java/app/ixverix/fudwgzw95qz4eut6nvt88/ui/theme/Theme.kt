/*
 * Supplies the app's colors, each resolved on every read from the current appearance. Because of
 * this, composables that read them follow AppPrefs and systemDark as snapshot state. A few colors
 * stay the same in both modes, and avatar maps a seed string to a fixed palette entry.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Design tokens.
 * Light + dark palettes compose through [pick]; the active mode is read from
 * [AppPrefs.appearance] (System mirrors [systemDark]).
 */
object Theme {
    /**
     * Only consulted when the appearance is System; code outside this object must keep it updated.
     */
    var systemDark by mutableStateOf(false)

    val dark: Boolean
        get() = when (AppPrefs.appearance) {
            Appearance.Light -> false
            Appearance.Dark -> true
            Appearance.System -> systemDark
        }

    /**
     * Takes raw ARGB longs and returns the second one in dark mode.
     */
    private fun pick(light: Long, dark: Long): Color = if (this.dark) Color(dark) else Color(light)

    // Neutrals
    val background get() = pick(0xFFF4F7FD, 0xFF0A0F1C)
    val foreground get() = pick(0xFF0D1A33, 0xFFE9EFFB)
    val card get() = pick(0xFFFFFFFF, 0xFF131B2E)
    val elevated get() = pick(0xFFFFFFFF, 0xFF1A2339)

    // Primary
    val primary get() = pick(0xFF1366F2, 0xFF4C92FF)
    val primaryDeep get() = pick(0xFF0A45C9, 0xFF2563EB)
    val onPrimary = Color(0xFFFFFFFF)

    // Secondary
    val secondary get() = pick(0xFFE7F0FF, 0xFF1A2A4A)
    val secondaryFg get() = pick(0xFF0B4FC8, 0xFF9EC3FF)

    // Accent
    val accent get() = pick(0xFFE3EEFF, 0xFF1C2D50)
    val accentFg get() = pick(0xFF0B4FC8, 0xFFB5D0FF)

    val mutedFg get() = pick(0xFF6A778C, 0xFF8C99B0)
    val destructive get() = pick(0xFFE0384C, 0xFFFF5D6E)
    val success get() = pick(0xFF0E9F6E, 0xFF34D399)
    val warning get() = pick(0xFFF59E0B, 0xFFFBBF24)
    val border get() = pick(0xFFE2E8F2, 0xFF222C42)
    val brandCyan = Color(0xFF2ED3F5)
    val star = Color(0xFFF5B301)
    /**
     * Always matches primary in either mode.
     */
    val unreadDot get() = primary

    // Brand gradients
    val heroGradient get() = if (dark)
        listOf(Color(0xFF0B2A6B), Color(0xFF0A0F1C))
    else
        listOf(Color(0xFF2F8BFF), Color(0xFF0A4FD6))

    // Avatar palette — picked by hashing the seed
    private val avatarColors = listOf(
        0xFF1366F2, 0xFF7C3AED, 0xFF0E9F6E, 0xFFE0384C,
        0xFFF59E0B, 0xFF0891B2, 0xFFDB2777, 0xFF4F46E5
    )

    fun avatar(seed: String): Color {
        // Lowercasing makes the choice case-insensitive, and masking the sign bit keeps the hash
        // non-negative, so the modulo yields an index from 0 to 7.
        val idx = (seed.lowercase().hashCode().and(0x7fffffff)) % avatarColors.size
        return Color(avatarColors[idx])
    }
}
