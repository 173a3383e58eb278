package app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

/**
 * Holds one composable lambda as a val of a singleton object, so it is created once and the same
 * instance is reused on every use. The lambda is a RowScope extension, so it can run only inside a
 * Row-based slot. It lays out an edit icon, an 8 dp gap and a label in the manrope 15 sp
 * extra-bold style. The icon's contentDescription is null, so the visible text is the only label.
 */
object ComposableSingletonsAppNavigation {

    // Content of the "Compose" floating action button.
    internal val composeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = null,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Compose",
            style = manrope(15.sp, FontWeight.ExtraBold),
        )
    }
}
