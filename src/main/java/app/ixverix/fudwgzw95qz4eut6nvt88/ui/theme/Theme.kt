/*
 * Supplies the app's colors, each resolved on every read from the current appearance. Because of
 * this, composables that read them follow AppPrefs and systemDark as snapshot state. A few colors
 * stay the same in both modes, and avatar maps a seed string to a fixed palette entry.
 *
 * Builds the app's Manrope font family and installs it, along with colours read from Theme, into a
 * Material 3 theme. manropeFamily builds the family once, through the lazy Type.family, and both
 * manrope and manropeTypography take it from there. AppTheme records the system dark setting in
 * Theme before it reads Theme.dark to pick a scheme.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme

import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

import app.ixverix.fudwgzw95qz4eut6nvt88.R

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

internal fun manropeFamily(): FontFamily {
    // Variable weight axes are only used from API 26 on; older devices get the plain font.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Each weight gets its own Font over the same resource, with the variation axis set to
        // that weight's number, e.g. SemiBold gives axis value 600.
        FontFamily(
            manropeFamilyVariant(FontWeight.Normal),
            manropeFamilyVariant(FontWeight.Medium),
            manropeFamilyVariant(FontWeight.SemiBold),
            manropeFamilyVariant(FontWeight.Bold),
            manropeFamilyVariant(FontWeight.ExtraBold),
            manropeFamilyVariant(FontWeight.Black)
        )
    } else {
        // With a single entry, every requested weight resolves to this one font file.
        FontFamily(Font(R.font.manrope))
    }
}

@OptIn(ExperimentalTextApi::class)
@RequiresApi(Build.VERSION_CODES.O)
private fun manropeFamilyVariant(weight: FontWeight): Font {
    return Font(
        resId = R.font.manrope,
        weight = weight,
        variationSettings = FontVariation.Settings(
            FontVariation.weight(weight.weight)
        )
    )
}

/**
 * Sets only size, weight and family, so the other TextStyle attributes stay unspecified. The
 * weight defaults to Medium.
 */
fun manrope(
    size: TextUnit,
    weight: FontWeight = FontWeight.Medium,
): TextStyle =
    TextStyle(fontSize = size, fontWeight = weight, fontFamily = Type.family)

/**
 * Starting from the default Typography keeps its sizes, line heights and weights, and only the
 * family is swapped. displayLarge and displayMedium are not in the copy, so they keep the default
 * family.
 */
private fun manropeTypography(): Typography {
    val d = Typography()
    val f = Type.family
    return d.copy(
        displaySmall = d.displaySmall.copy(fontFamily = f),
        headlineLarge = d.headlineLarge.copy(fontFamily = f),
        headlineMedium = d.headlineMedium.copy(fontFamily = f),
        headlineSmall = d.headlineSmall.copy(fontFamily = f),
        titleLarge = d.titleLarge.copy(fontFamily = f),
        titleMedium = d.titleMedium.copy(fontFamily = f),
        titleSmall = d.titleSmall.copy(fontFamily = f),
        bodyLarge = d.bodyLarge.copy(fontFamily = f),
        bodyMedium = d.bodyMedium.copy(fontFamily = f),
        bodySmall = d.bodySmall.copy(fontFamily = f),
        labelLarge = d.labelLarge.copy(fontFamily = f),
        labelMedium = d.labelMedium.copy(fontFamily = f),
        labelSmall = d.labelSmall.copy(fontFamily = f),
    )
}

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    // The write happens only when the value differs, so recomposing with an unchanged setting
    // leaves Theme.systemDark untouched.
    if (Theme.systemDark != dark) Theme.systemDark = dark
    // Both branches map the same Theme colours. Only the base builder differs, and it fills every
    // role not listed here, such as tertiary, with that mode's defaults.
    val scheme = if (Theme.dark) {
        darkColorScheme(
            primary = Theme.primary, onPrimary = Theme.onPrimary,
            secondary = Theme.secondary, onSecondary = Theme.secondaryFg,
            background = Theme.background, onBackground = Theme.foreground,
            surface = Theme.card, onSurface = Theme.foreground,
            surfaceVariant = Theme.accent, onSurfaceVariant = Theme.mutedFg,
            error = Theme.destructive, outline = Theme.border, outlineVariant = Theme.border,
            surfaceContainer = Theme.card, surfaceContainerHigh = Theme.elevated,
            surfaceContainerLow = Theme.card, surfaceContainerHighest = Theme.elevated,
        )
    } else {
        lightColorScheme(
            primary = Theme.primary, onPrimary = Theme.onPrimary,
            secondary = Theme.secondary, onSecondary = Theme.secondaryFg,
            background = Theme.background, onBackground = Theme.foreground,
            surface = Theme.card, onSurface = Theme.foreground,
            surfaceVariant = Theme.accent, onSurfaceVariant = Theme.mutedFg,
            error = Theme.destructive, outline = Theme.border, outlineVariant = Theme.border,
            surfaceContainer = Theme.card, surfaceContainerHigh = Theme.elevated,
            surfaceContainerLow = Theme.card, surfaceContainerHighest = Theme.elevated,
        )
    }
    // The typography is rebuilt on every recomposition, but the font family it uses comes from the
    // lazy Type.family.
    MaterialTheme(colorScheme = scheme, typography = manropeTypography(), content = content)
}
