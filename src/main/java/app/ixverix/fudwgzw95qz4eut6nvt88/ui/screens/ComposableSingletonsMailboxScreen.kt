/*
 * Provides the mailbox screen's search and lock icons and its open-mailbox button label as shared
 * composable lambdas.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

@Suppress("ktlint:standard:function-naming")
internal val mailboxSearchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, "Search mail", tint = Theme.foreground) }

/**
 * No color is passed, so Text takes the style's color or, failing that, the surrounding content
 * color, such as that of the enclosing button.
 */
@Suppress("ktlint:standard:function-naming")
internal val mailboxOpenLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Open mailbox",
            style = manrope(16.sp, FontWeight.ExtraBold),
        )
    }

/**
 * A null content description marks the lock as decorative, so accessibility services skip it.
 */
@Suppress("ktlint:standard:function-naming")
internal val mailboxLockIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Lock, null, tint = Theme.mutedFg) }
