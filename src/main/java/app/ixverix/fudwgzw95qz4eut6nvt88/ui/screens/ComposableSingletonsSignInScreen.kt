/*
 * Holds the sign-in email field's placeholder text and leading icon, both drawn in the muted
 * foreground color.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

/**
 * A text field shows its placeholder only while the field is empty, so this address is a sample
 * and not a value.
 */
@Suppress("ktlint:standard:function-naming")
internal val signInEmailPlaceholder: @Composable () -> Unit = { Text("you@yourcompany.co.za", style = manrope(15.sp), color = Theme.mutedFg) }

/**
 * The null description makes the icon decorative to accessibility services.
 */
@Suppress("ktlint:standard:function-naming")
internal val signInEmailIcon: @Composable () -> Unit = { Icon(Icons.Outlined.AlternateEmail, null, tint = Theme.mutedFg) }
