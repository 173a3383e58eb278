/*
 * Collects the fixed pieces of the tab screens as top-level composable lambdas: the search field's
 * decorations, labels for the signature and image settings, the appearance picker, the about card,
 * and the texts of the sign-out and save dialogs. Each lambda is created once, when the file's
 * values are initialized, and is then reused, so callers get the same instance on every
 * recomposition. Lambdas with a RowScope receiver fit button content slots, ColumnScope ones go
 * inside a Column, and plain ones fill slots such as placeholders and icons. The sign-out message
 * is the only lambda whose wording varies, through Accounts.multiple.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.BoitLogo
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Appearance
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

@Suppress("ktlint:standard:function-naming")
internal val searchPlaceholder: @Composable () -> Unit = {
        Text(
            "Search people, subjects, text…",
            style = manrope(15.sp),
            color = Theme.mutedFg,
        )
    }

/**
 * The leading magnifier carries no description and stays silent to accessibility services, while
 * the clear icon below is announced as "Clear".
 */
@Suppress("ktlint:standard:function-naming")
internal val searchLeadingIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, null, tint = Theme.mutedFg) }

@Suppress("ktlint:standard:function-naming")
internal val searchClearIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Clear", tint = Theme.mutedFg) }

/**
 * This text-button label is set at 13sp, smaller than the 14 to 14.5sp labels of the other
 * settings and dialog buttons in this file.
 */
@Suppress("ktlint:standard:function-naming")
internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Clear",
            style = manrope(13.sp, FontWeight.Bold),
            color = Theme.primary,
        )
    }

/**
 * The embedded newline splits the hint over two lines, showing that a signature may run to more
 * than one line.
 */
@Suppress("ktlint:standard:function-naming")
internal val signaturePlaceholder: @Composable () -> Unit = {
        Text(
            "e.g. Alex Sample\nSample Freight · 000 555 0100",
            style = manrope(14.sp),
            color = Theme.mutedFg,
        )
    }

/**
 * The Remove and Choose image labels share size and weight and differ only in their text and
 * color, destructive versus primary.
 */
@Suppress("ktlint:standard:function-naming")
internal val removeImageLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Remove",
            style = manrope(14.sp, FontWeight.ExtraBold),
            color = Theme.destructive,
        )
    }

@Suppress("ktlint:standard:function-naming")
internal val chooseImageLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Choose image",
            style = manrope(14.sp, FontWeight.ExtraBold),
            color = Theme.primary,
        )
    }

/**
 * The three options split the row by equal weight. On a 360dp row, the padding takes 16dp and the
 * two 8dp gaps take another 16dp, which leaves 328dp, or about 109.3dp per option. Top alignment
 * lines their top edges up when their heights differ.
 */
@Suppress("ktlint:standard:function-naming")
internal val appearanceSection: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AppearanceOption(
                option = Appearance.Light,
                icon = Icons.Outlined.LightMode,
                modifier = Modifier.weight(1f),
            )
            AppearanceOption(
                option = Appearance.Dark,
                icon = Icons.Outlined.DarkMode,
                modifier = Modifier.weight(1f),
            )
            AppearanceOption(
                option = Appearance.System,
                icon = Icons.Outlined.PhoneAndroid,
                modifier = Modifier.weight(1f),
            )
        }
    }

/**
 * Builds the about card from an identity row and a provider row, with Divider(16) placed between
 * them.
 */
@Suppress("ktlint:standard:function-naming")
internal val aboutSection: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BoitLogo(size = 44.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all the width left after the 44dp logo and the 12dp
            // spacer. On a 320dp row with 16dp padding on each side, that is 320 − 32 − 56 =
            // 232dp.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Sample Mail",
                    style = manrope(15.5.sp, FontWeight.ExtraBold),
                    color = Theme.foreground,
                )
                Text(
                    "Version 1.0",
                    style = manrope(12.5.sp),
                    color = Theme.mutedFg,
                )
            }
        }
        Divider(16)
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Weight 1f on the label pushes the value to the row's end, which gives a line with
            // the label on the left and the value on the right.
            Text(
                "Provider",
                modifier = Modifier.weight(1f),
                style = manrope(14.5.sp, FontWeight.SemiBold),
                color = Theme.foreground,
            )
            Text(
                "Phurah Hosting",
                style = manrope(14.5.sp),
                color = Theme.mutedFg,
            )
        }
    }

/**
 * This is the confirm label for the sign-out dialog; ExtraBold, against the Cancel label's Bold,
 * sets the two choices apart.
 */
@Suppress("ktlint:standard:function-naming")
internal val signOutConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Sign out",
            style = manrope(14.5.sp, FontWeight.ExtraBold),
            color = Theme.destructive,
        )
    }

@Suppress("ktlint:standard:function-naming")
internal val signOutCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel",
            style = manrope(14.5.sp, FontWeight.Bold),
            color = Theme.foreground,
        )
    }

/**
 * Accounts.multiple is read each time this lambda composes: true selects the text saying the other
 * accounts stay signed in, and false selects the single-mailbox text.
 */
@Suppress("ktlint:standard:function-naming")
internal val signOutMessage: @Composable () -> Unit = {
        // The wording depends on whether other accounts remain signed in.
        val others = Accounts.multiple
        Text(
            if (others) {
                "Your other accounts stay signed in. This mailbox's saved password " +
                    "will be removed from this device."
            } else {
                "Your saved mailbox password will be removed from this device."
            },
            style = manrope(14.sp),
            color = Theme.mutedFg,
        )
    }

/**
 * The Save and Cancel pair uses the same sizes and weights as the sign-out pair, with primary in
 * place of destructive for the confirm label.
 */
@Suppress("ktlint:standard:function-naming")
internal val saveButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Save",
            style = manrope(14.5.sp, FontWeight.ExtraBold),
            color = Theme.primary,
        )
    }

@Suppress("ktlint:standard:function-naming")
internal val saveCancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "Cancel",
            style = manrope(14.5.sp, FontWeight.Bold),
            color = Theme.foreground,
        )
    }
