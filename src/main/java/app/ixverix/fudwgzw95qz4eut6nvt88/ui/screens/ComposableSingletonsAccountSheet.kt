/*
 * Holds the account sheet's Remove and Cancel button labels as top-level composable lambdas, built
 * once and shared by every caller.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

/**
 * The RowScope receiver fits a Material3 button's content slot, and the red comes from the
 * Material color scheme's error role rather than from Theme.
 */
internal val accountSheetRemoveLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Remove",
            style = manrope(14.5.sp, FontWeight.ExtraBold),
            color = MaterialTheme.colorScheme.error,
        )
    }

@Suppress("ktlint:standard:function-naming")
internal val accountSheetCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel",
            style = manrope(14.5.sp, FontWeight.Bold),
            color = Theme.foreground,
        )
    }
