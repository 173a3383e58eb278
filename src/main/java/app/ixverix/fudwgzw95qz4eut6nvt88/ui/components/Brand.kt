/*
 * Supplies the app's shared brand visuals: a rounded logo image, a logo plus two-tone wordmark
 * row, a circular initials avatar, a muted footer line, and per-folder icon and colour lookups.
 * The composables hold no state and can be called in any order. Colours come from Theme and text
 * styles from manrope, except the folder tints, which are fixed literals.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.R
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Folder
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailFormat
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

/**
 * The default corner radius scales with size: 36.dp × 0.24 gives 8.64.dp. Crop fills the square
 * without distortion, and clipping after size rounds exactly those bounds.
 */
@Composable
fun BoitLogo(size: Dp = 36.dp, corner: Dp = size * 0.24f) {
    Image(
        painter = painterResource(R.drawable.boit_logo),
        contentDescription = "Boit Mail",
        modifier = Modifier.size(size).clip(RoundedCornerShape(corner)),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Setting light to true swaps the wordmark to white and brandCyan; otherwise it uses the theme's
 * foreground and primary. The two Text calls share one style, and the trailing space in the first
 * word provides the gap between them.
 */
@Composable
fun BrandView(light: Boolean = false, size: TextUnit = 19.sp, logo: Dp = 34.dp) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BoitLogo(size = logo)
        Spacer(Modifier.width(9.dp))
        Text("Boit ", color = if (light) Color.White else Theme.foreground, style = manrope(size, FontWeight.ExtraBold))
        Text("Mail", color = if (light) Theme.brandCyan else Theme.primary, style = manrope(size, FontWeight.ExtraBold))
    }
}

/**
 * The fill comes from Theme.avatar(name), so the same name always gets the same colour. The
 * initials are sized from the diameter: 42.dp × 0.34 gives 14.28.sp.
 */
@Composable
fun Avatar(name: String, size: Dp = 42.dp) {
    Box(
        modifier = Modifier.size(size).background(Theme.avatar(name), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(MailFormat.initials(name), color = Color.White, style = manrope((size.value * 0.34f).sp, FontWeight.ExtraBold))
    }
}

@Composable
fun PoweredBy(modifier: Modifier = Modifier) {
    Text("Powered by Acme Cloud", modifier = modifier, color = Theme.mutedFg, style = manrope(11.5.sp, FontWeight.SemiBold))
}

/**
 * This when has no else branch, so a new Folder case fails to compile until it is added here and
 * in tint.
 */
fun Folder.icon(): ImageVector = when (this) {
    Folder.Inbox -> Icons.Outlined.Inbox
    Folder.Starred -> Icons.Outlined.StarBorder
    // The AutoMirrored variant flips in right-to-left layouts.
    Folder.Sent -> Icons.AutoMirrored.Outlined.Send
    Folder.Drafts -> Icons.Outlined.Edit
    Folder.Archive -> Icons.Outlined.Inventory2
    Folder.Spam -> Icons.Outlined.Report
    Folder.Trash -> Icons.Outlined.Delete
}

/**
 * These are fixed ARGB literals, so they don't change with Theme.
 */
fun Folder.tint(): Color = when (this) {
    Folder.Inbox -> Color(0xFF1366F2)
    Folder.Starred -> Color(0xFFF5B301)
    Folder.Sent -> Color(0xFF0891B2)
    Folder.Drafts -> Color(0xFF7C3AED)
    Folder.Archive -> Color(0xFF0E9F6E)
    Folder.Spam -> Color(0xFFF59E0B)
    Folder.Trash -> Color(0xFFE0384C)
}
