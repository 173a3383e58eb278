/*
 * Caches the font family so it is built only once, on first access.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme

import androidx.compose.ui.text.font.FontFamily

object Type {
    val family: FontFamily by lazy { manropeFamily() }
}
