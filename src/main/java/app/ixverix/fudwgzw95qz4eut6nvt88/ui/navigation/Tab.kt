package app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Lists the four top-level destinations, each pairing a display label with an outlined icon for
 * the unselected state and a filled icon for the selected state. Declaration order fixes each
 * constant's ordinal and the iteration order of entries, so reordering the constants changes both.
 */
internal enum class Tab(
    val label: String,
    val icon: ImageVector,
    val selectedIcon: ImageVector,
) {
    Mail("Mail", Icons.Outlined.Mail, Icons.Filled.Mail),
    Folders("Folders", Icons.Outlined.Folder, Icons.Filled.Folder),
    Search("Search", Icons.Outlined.Search, Icons.Filled.Search),
    Settings("Settings", Icons.Outlined.Settings, Icons.Filled.Settings),
}
