/*
 * Supplies the compose sheet's close, attach and discard icons as fixed composable lambdas that
 * callers pass into icon slots, each tinted from Theme.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme

/**
 * Screen readers announce the content description, so this icon tells them that closing also keeps
 * the draft.
 */
internal val composeSheetCloseIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, "Close and save draft", tint = Theme.foreground) }

@Suppress("ktlint:standard:function-naming")
internal val composeSheetAttachIcon: @Composable () -> Unit = { Icon(Icons.Filled.AttachFile, "Attach file", tint = Theme.primary) }

@Suppress("ktlint:standard:function-naming")
internal val composeSheetDiscardIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Delete, "Discard draft", tint = Theme.mutedFg) }
