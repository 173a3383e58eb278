/*
 * Shows the accounts signed in on this device in a bottom sheet. Each row has the avatar, name,
 * email, the account's unread count and a check on the active one; tapping a row selects that
 * slot. The remove button asks for confirmation in a dialog before handing the account to
 * onRemove, and the last row starts adding another account. The sheet only reads Accounts; every
 * change is left to the callbacks.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.ixverix.fudwgzw95qz4eut6nvt88.data.Account
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.Avatar
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope

/**
 * onSelect gets the tapped row's slot, even when it is already active; the caller decides whether
 * to switch. The confirm dialog closes before onRemove runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountSheet(
    onClose: () -> Unit,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
    onRemove: (Account) -> Unit,
) {
    // The account waiting for confirmation in the remove dialog, or null.
    var removing by remember { mutableStateOf<Account?>(null) }

    // Dismissing the sheet by swiping it down or tapping outside only calls onClose. Whether the
    // sheet actually leaves the screen is up to the caller that composes AccountSheet.
    ModalBottomSheet(
        onDismissRequest = onClose,
        containerColor = Theme.card,
    ) {
        // navigationBarsPadding keeps the last row, Add account, above the system navigation bar,
        // and the extra 12 dp leaves a gap beneath it.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(
                "Accounts",
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
                style = manrope(20.sp, FontWeight.ExtraBold),
                color = Theme.foreground,
            )
            // There is one row per account, in the order of Accounts.list, which is read on each
            // composition. With an empty list, the sheet shows only the title and the Add account
            // row.
            Accounts.list.forEach { account ->
                val active = account.slot == Accounts.active
                // A slot missing from the unread map counts as 0, so its row shows no badge. For
                // example, with unread = {"a" to 3}, slot "a" shows a 3 and slot "b" falls back to
                // 0.
                val unread = Accounts.unread[account.slot] ?: 0
                // The whole row selects on tap, but the remove IconButton at its end handles its
                // own taps. Tapping that button therefore opens the dialog without also calling
                // onSelect.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(account.slot) }
                        .padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Avatar(account.name, size = 40.dp)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) gives the name and email all the width left after the avatar,
                    // badge, check and remove button. Long text then ellipsizes instead of pushing
                    // those icons off the row.
                    Column(modifier = Modifier.weight(1f)) {
                        // The active account's name is drawn ExtraBold and the others Bold,
                        // alongside the check mark below.
                        Text(
                            account.name,
                            style = manrope(15.sp, if (active) FontWeight.ExtraBold else FontWeight.Bold),
                            color = Theme.foreground,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            account.email,
                            style = manrope(13.sp),
                            color = Theme.mutedFg,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Counts come from the background watcher and the open mailbox.
                    if (unread > 0) {
                        // The badge and its trailing spacer are both skipped when the count is 0.
                        // Rows without unread mail keep the check and remove icons tight together.
                        CountBadge(unread)
                        Spacer(Modifier.width(8.dp))
                    }
                    // The check appears only where the slot equals Accounts.active. If no account
                    // matches, no row shows a check.
                    if (active) {
                        Icon(Icons.Filled.Check, contentDescription = "Active", modifier = Modifier.size(20.dp), tint = Theme.primary)
                    }
                    // This only records the account in removing. Removal needs a second tap on the
                    // dialog's confirm button, which calls onRemove.
                    IconButton(onClick = { removing = account }) {
                        Icon(
                            Icons.Outlined.PersonRemove,
                            contentDescription = "Remove ${account.email}",
                            modifier = Modifier.size(20.dp),
                            tint = Theme.mutedFg,
                        )
                    }
                }
            }
            Divider(20)
            // Tapping this row calls onAdd directly, with no confirmation. The sheet does not call
            // onClose here, so closing it is left to the caller.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onAdd)
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 40 dp circle matches the 40 dp avatars above, so the add icon lines up with
                // the account rows.
                Box(
                    modifier = Modifier.size(40.dp).background(Theme.secondary, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no description because the "Add account" text beside it already
                    // names the action.
                    Icon(Icons.Outlined.PersonAdd, contentDescription = null, modifier = Modifier.size(20.dp), tint = Theme.secondaryFg)
                }
                Spacer(Modifier.width(12.dp))
                Text("Add account", style = manrope(15.sp, FontWeight.Bold), color = Theme.primary)
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    // The dialog sits after the sheet, outside its content, and shows while removing holds an
    // account. Cancel, back or an outside tap only clear removing. Confirm clears it and then
    // calls onRemove with the account captured when the dialog opened.
    removing?.let { account ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = {
                TextButton(onClick = { removing = null; onRemove(account) }, content = accountSheetRemoveLabel)
            },
            dismissButton = { TextButton(onClick = { removing = null }, content = accountSheetCancelLabel) },
            title = { Text("Remove account?", style = manrope(18.sp, FontWeight.ExtraBold), color = Theme.foreground) },
            text = {
                Text(
                    "${account.email} will be signed out and removed from this device.",
                    style = manrope(14.sp),
                    color = Theme.mutedFg,
                )
            },
            containerColor = Theme.card,
        )
    }
}
