/*
 * Builds the app's Manrope font family and installs it, along with colours read from Theme, into a
 * Material 3 theme. manropeFamily builds the family once, through the lazy Type.family, and both
 * manrope and manropeTypography take it from there. AppTheme records the system dark setting in
 * Theme before it reads Theme.dark to pick a scheme.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

import app.ixverix.fudwgzw95qz4eut6nvt88.R

internal fun manropeFamily(): androidx.compose.ui.text.font.FontFamily {
    // Variable weight axes are only used from API 26 on; older devices get the plain font.
    return if (android.os.Build.VERSION.SDK_INT >= 26) {
        // Each weight gets its own Font over the same resource, with the variation axis set to
        // that weight's number, e.g. SemiBold gives axis value 600.
        androidx.compose.ui.text.font.FontFamily(
            manropeFamilyVariant(androidx.compose.ui.text.font.FontWeight.Normal),
            manropeFamilyVariant(androidx.compose.ui.text.font.FontWeight.Medium),
            manropeFamilyVariant(androidx.compose.ui.text.font.FontWeight.SemiBold),
            manropeFamilyVariant(androidx.compose.ui.text.font.FontWeight.Bold),
            manropeFamilyVariant(androidx.compose.ui.text.font.FontWeight.ExtraBold),
            manropeFamilyVariant(androidx.compose.ui.text.font.FontWeight.Black)
        )
    } else {
        // With a single entry, every requested weight resolves to this one font file.
        androidx.compose.ui.text.font.FontFamily(androidx.compose.ui.text.font.Font(R.font.manrope))
    }
}

@androidx.annotation.RequiresApi(26)
private fun manropeFamilyVariant(weight: androidx.compose.ui.text.font.FontWeight): androidx.compose.ui.text.font.Font {
    return androidx.compose.ui.text.font.Font(
        resId = R.font.manrope,
        weight = weight,
        variationSettings = androidx.compose.ui.text.font.FontVariation.Settings(
            androidx.compose.ui.text.font.FontVariation.weight(weight.weight)
        )
    )
}

/**
 * Sets only size, weight and family, so the other TextStyle attributes stay unspecified. The
 * weight defaults to Medium.
 */
fun manrope(
    size: androidx.compose.ui.unit.TextUnit,
    weight: androidx.compose.ui.text.font.FontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
): androidx.compose.ui.text.TextStyle =
    androidx.compose.ui.text.TextStyle(fontSize = size, fontWeight = weight, fontFamily = Type.family)

/**
 * Starting from the default Typography keeps its sizes, line heights and weights, and only the
 * family is swapped. displayLarge and displayMedium are not in the copy, so they keep the default
 * family.
 */
private fun manropeTypography(): androidx.compose.material3.Typography {
    val d = androidx.compose.material3.Typography()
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
    val dark = androidx.compose.foundation.isSystemInDarkTheme()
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
