/*
 * Runs the root navigation of a multi-account mail client, with the shared Accounts object as the
 * global state that every part reads and changes. AppNavigation keys an AccountRoot on the active
 * slot, so a switchTo anywhere tears down that account's client, store and session check and
 * builds new ones. Meanwhile WatchOtherAccounts polls the inactive mailboxes. AccountRoot
 * re-verifies the stored token and then shows the checking screen, sign-in, unlock or MailboxFlow.
 * MailboxFlow owns the tab bar, detail route, compose sheet, account sheet and toasts, all sharing
 * one MailStore whose folder and password drive reloading.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Account
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Draft
import app.ixverix.fudwgzw95qz4eut6nvt88.data.DraftBox
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Folder
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailAccess
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailNotifier
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSession
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSummary
import app.ixverix.fudwgzw95qz4eut6nvt88.data.SupabaseClient
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.components.BoitLogo
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.AccountSheet
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.ComposeSheet
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.FoldersScreen
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.MailboxScreen
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.MessageAction
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.MessageDetailScreen
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.SearchScreen
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.SettingsScreen
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.SignInScreen
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.ToastOverlay
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens.UnlockScreen
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.manrope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * startUid is a message uid to open once the mailbox is ready, and any value above zero counts.
 * startSlot names the account it belongs to.
 */
@Composable
fun AppNavigation(startUid: Long = -1L, startSlot: String? = null) {
    // A deep-opened account that isn't the active one becomes active before first
    // render, without signing out.
    val selectedUid = remember {
        // Because this runs inside remember, the switch is tried only once, on the first
        // composition. An unregistered slot, or one already active, leaves the current account
        // unchanged.
        if (startSlot != null && startSlot != Accounts.active
            && Accounts.isRegistered(startSlot)) Accounts.switchTo(startSlot)
        // Zero and negative uids are turned into -1, the same "nothing to open" value that
        // onStartConsumed later writes back.
        mutableStateOf(if (startUid > 0) startUid else -1L)
    }
    // Keeps the other signed-in mailboxes loading in the background so their
    // unread totals stay live.
    WatchOtherAccounts()

    Box(
        modifier = Modifier.fillMaxSize().background(Theme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // selectedUid lives outside this key, so a pending uid is handed to whichever AccountRoot
        // is built for the new active slot.
        key(Accounts.active) {
            AccountRoot(
                slot = Accounts.active,
                startUid = selectedUid.value,
                onStartConsumed = { selectedUid.value = -1L },
            )
        }
    }
}

// Polls the signed-in mailbox accounts that are not on screen every 45 seconds,
// keeping their unread totals current and posting notifications for new mail.
// Stores are kept per account and dropped once an account leaves the list.
@Composable
private fun WatchOtherAccounts() {
    val ctx = LocalContext.current
    // Holds one MailStore per watched slot, shared across loop passes. Because it is remembered,
    // it is lost only when this composable leaves composition.
    val watched = remember { mutableMapOf<String, MailStore>() }
    // Started once. The infinite loop ends only when the coroutine is cancelled as the composable
    // leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes before the work, so the first background poll happens 45 seconds
            // after launch, not at once.
            delay(45_000)
            // The active account is left out because its own MailboxFlow refreshes it. Accounts
            // whose role is not MAILBOX are never polled here.
            val others = Accounts.list.filter {
                it.slot != Accounts.active && it.role == MailSession.Role.MAILBOX
            }
            // Drops stores for slots that were removed or became active. If slot B becomes active,
            // its entry goes, and a fresh store is built if B later turns inactive again.
            watched.keys.retainAll(others.map { it.slot }.toSet())
            for (account in others) {
                // The client, session and password are set up only when the entry is first
                // created. Later passes reuse the same store as it is.
                val store = watched.getOrPut(account.slot) {
                    val client = SupabaseClient(ctx, account.slot)
                    MailStore(client).apply {
                        session = MailSession(account.email, account.name, account.role)
                        password = client.mailboxPassword ?: ""
                        onNewMail = { fresh -> MailNotifier.post(ctx, fresh, account) }
                    }
                }
                // Skip accounts without a saved mailbox password.
                if (store.password.isEmpty()) continue
                // runCatching keeps one failing account from ending the loop for all the others.
                runCatching { store.load(quiet = true) }
                // Checked again after load, which suspends, because the account may have been
                // removed or made active meanwhile. In that case its count is not written here.
                if (Accounts.isRegistered(account.slot) && account.slot != Accounts.active) {
                    Accounts.unread[account.slot] = store.unread
                }
            }
        }
    }
}

// One account's full lifecycle. Keyed by slot in the host, so switching accounts
// disposes and rebuilds the client, the store and the session checks.
@Composable
private fun AccountRoot(slot: String, startUid: Long, onStartConsumed: () -> Unit) {
    val ctx = LocalContext.current
    // Created once per slot. The store wraps this same client, so both always refer to the same
    // account.
    val client = remember(slot) { SupabaseClient(ctx, slot) }
    val store = remember(slot) { MailStore(client) }
    // A null session means signed out. checking starts true, so CheckingAccess is shown until the
    // effect below settles.
    var session by remember { mutableStateOf<MailSession?>(null) }
    var checking by remember { mutableStateOf(true) }

    // Re-verify this account's stored token.
    LaunchedEffect(Unit) {
        // Without a stored token, the slot cannot be verified at all.
        if (client.accessToken == null) {
            // Only this account is dropped; another signed-in account becomes active.
            if (Accounts.isRegistered(slot)) {
                Accounts.remove(slot)
                // switchTo changes Accounts.active, so the key in AppNavigation disposes this
                // root. The return skips clearing checking, since this root is about to go.
                Accounts.list.firstOrNull()?.let { Accounts.switchTo(it.slot); return@LaunchedEffect }
            }
            // Reached when the slot was never registered or no other account is left. checking
            // becomes false with a null session, which shows sign-in.
            checking = false
            return@LaunchedEffect
        }
        // A suspending check whose result carries ok, email, role and, on failure, a reason string
        // matched below.
        val status = MailAccess.check(client)
        if (status.ok) {
            // Registering refreshes this slot's email and role in the shared list before the
            // session is built.
            Accounts.register(slot, status.email, status.role)
            session = MailSession(status.email, MailAccess.nameFromEmail(status.email), status.role)
            checking = false
        } else if (status.reason == MailAccess.UNAVAILABLE
            && Accounts.isRegistered(slot)) {
            // A transient service outage keeps the last-known session instead of
            // signing out.
            val known = Accounts.find(slot)!!
            // Rebuilds the session from the saved Account fields, so the user keeps working
            // offline from the service's point of view.
            session = MailSession(known.email, known.name, known.role)
            checking = false
        } else {
            // Signed out in Supabase (or access lost) → forget this account only.
            client.signOut()
            // The same fallback as the missing-token case: if another account remains, it becomes
            // active and this root is disposed.
            Accounts.remove(slot)
            Accounts.list.firstOrNull()?.let { Accounts.switchTo(it.slot); return@LaunchedEffect }
            checking = false
        }
    }

    // Hand the session and mailbox password to the store.
    LaunchedEffect(session) {
        // Also runs when the session becomes null, which clears the store's session on sign-out. A
        // missing saved password becomes the empty string, and that is what triggers the unlock
        // screen.
        store.session = session
        session?.let { store.password = client.mailboxPassword ?: "" }
    }
    // Keep this account's unread total current.
    LaunchedEffect(store.unread) {
        // Re-runs each time the unread count changes. Nothing is written while signed out.
        if (session != null) Accounts.unread[slot] = store.unread
    }

    // Signing out only ever affects this account's session. Its client is signed
    // out and removed from the account list; every other account stays put.
    // If this was the only one, the user lands on an empty sign-in.
    val signOut: () -> Unit = {
        CoroutineScope(Dispatchers.Main).launch { signOutAccount(client) }
        store.reset()
        Accounts.remove(slot)
        val next = Accounts.list.firstOrNull()
        if (next != null) Accounts.switchTo(next.slot) else session = null
    }

    // Full-access sessions need a mailbox password. View-only sessions skip unlocking and reach
    // the mailbox even with an empty password.
    val needsUnlock = session != null && session?.viewOnly == false && store.password.isEmpty()
    // The when gives priority in order: checking, then no session, then locked, and only then the
    // mailbox.
    Crossfade(Triple(checking, session, needsUnlock), label = "root") { (isChecking, sess, locked) ->
        when {
            isChecking -> CheckingAccess()
            sess == null -> {
                // A sign-in started to add an account can be cancelled.
                val cancel = if (Accounts.canCancelAdd(slot)) ({ Accounts.cancelAdd() }) else null
                SignInScreen(
                    client = client,
                    onSignedIn = { signed ->
                        // Re-adding a mailbox that is already linked under another
                        // slot replaces that entry instead of duplicating it.
                        Accounts.list
                            .firstOrNull {
                                it.slot != slot && it.email.equals(signed.email, true)
                            }
                            ?.let { duplicate ->
                                SupabaseClient(ctx, duplicate.slot).forget()
                                // The older duplicate slot is forgotten and removed before this
                                // slot registers, so the list keeps one entry per address.
                                Accounts.remove(duplicate.slot)
                            }
                        Accounts.register(slot, signed.email, signed.role)
                        Accounts.switchTo(slot)
                        session = signed
                    },
                    onCancel = cancel,
                )
            }
            // Once unlock sets store.password, needsUnlock turns false and the crossfade moves on
            // to MailboxFlow. A failed attempt is shown through unlockError.
            locked -> UnlockScreen(sess.email, store.unlockError, onUnlock = { store.unlock(it) }, onSignOut = signOut)
            else -> MailboxFlow(
                store = store,
                account = Accounts.find(slot),
                startUid = startUid,
                onStartConsumed = onStartConsumed,
                onSignOut = signOut,
            )
        }
    }
}

// Shown while the stored token is re-verified.
@Composable
private fun CheckingAccess() {
    Column(
        modifier = Modifier.fillMaxSize().background(Theme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The logo, spinner and caption are stacked and centred on the theme background.
        BoitLogo(size = 84.dp)
        Spacer(Modifier.height(22.dp))
        CircularProgressIndicator(color = Theme.primary, modifier = Modifier.size(22.dp), strokeWidth = 2.5.dp)
        Spacer(Modifier.height(12.dp))
        Text("Checking your access\u2026", style = manrope(13.5.sp, FontWeight.SemiBold), color = Theme.mutedFg)
    }
}

// Prepends the saved signature block to a draft's body.
private fun withSignature(d: Draft): Draft {
    // trim makes a whitespace-only signature count as empty and strips padding from a real one.
    val sig = AppPrefs.signature.trim()
    if (sig.isEmpty()) return d
    // The block goes before the existing body. With signature "Ann" and body "Hi", the result is
    // two newlines, "-- ", a newline, "Ann", then "Hi".
    return d.copy(body = "\n\n-- \n$sig" + d.body)
}

// The signed-in mailbox: the 4-tab bottom bar (Mail · Folders · Search · Settings)
// plus the message detail screen.
@Composable
private fun MailboxFlow(
    store: MailStore,
    account: Account?,
    startUid: Long,
    onStartConsumed: () -> Unit,
    onSignOut: () -> Unit,
) {
    // With no session nothing is drawn, and the return comes before any state below is remembered.
    val session = store.session ?: return
    val ctx = LocalContext.current
    val nav = rememberNavController()
    // A non-null draft opens ComposeSheet. resumable tells the sheet the draft came from DraftBox
    // rather than being new.
    var draft by remember { mutableStateOf<Draft?>(null) }
    var showAccounts by remember { mutableStateOf(false) }
    var resumable by remember { mutableStateOf(false) }
    // The state object is handed to the open and update helpers, which set the toast themselves.
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState
    // The selected tab survives recreation.
    var tab by rememberSaveable { mutableStateOf(Tab.Mail) }
    // This scope is cancelled when MailboxFlow leaves composition, unlike the detached Main scopes
    // used for sign-out.
    val scope = rememberCoroutineScope()

    // Adding starts a new sign-in; removing the active account signs it out,
    // any other account is signed out and dropped from the list.
    val addAccount: () -> Unit = { showAccounts = false; Accounts.beginAdd() }
    // Removing the active account takes the full sign-out path of AccountRoot, which also resets
    // the store and picks the next account.
    val removeAccount: (Account) -> Unit = { removed ->
        showAccounts = false
        if (removed.slot == Accounts.active) {
            onSignOut()
        } else {
            // A throwaway client is built just to sign the other slot out. Its sign-out runs on a
            // detached scope, so it finishes even after this sheet closes.
            val otherClient = SupabaseClient(ctx, removed.slot)
            CoroutineScope(Dispatchers.Main).launch { mailboxFlowRemoveAccount(otherClient) }
            Accounts.remove(removed.slot)
        }
    }

    // New mail found by the store is posted as a notification; Android 13+ asks
    // for POST_NOTIFICATIONS first.
    val notifyPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    LaunchedEffect(Unit) {
        // Replaces any earlier onNewMail on this store with one that tags notifications with this
        // flow's account.
        store.onNewMail = { fresh -> MailNotifier.post(ctx, fresh, account) }
        MailNotifier.ensureChannel(ctx)
        // From Android 13 (TIRAMISU) the notification permission must be requested at runtime.
        // The result callback ignores the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Any change of folder or password cancels the previous loop, clears the list and error,
    // reloads in the foreground, and then starts a new 45-second background loop.
    LaunchedEffect(store.folder, store.password) {
        store.items.clear(); store.listError = ""
        store.load()
        // Silent refresh: picks up new mail every 45s without clearing the list.
        while (true) { delay(45_000); store.load(quiet = true) }
    }
    // Opens a message in the detail screen.
    val openMessage: (MailSummary) -> Unit = { m ->
        scope.launch {
            // Navigation waits until open returns, so the detail route is pushed only after the
            // store has opened the message; a failed open shows its error as a toast instead.
            mailboxFlowOpen(store, m, nav, toastState)
        }
    }

    // Open a message from a notification: switch to Inbox, wait briefly for it to
    // appear in the list, then open it.
    val pendingOpenUid = remember { mutableStateOf(startUid.takeIf { it > 0 }) }
    // Clears the caller's startUid once, so if this account's root is rebuilt later the same
    // message is not opened again. pendingOpenUid keeps the local copy.
    LaunchedEffect(Unit) {
        if (startUid > 0) onStartConsumed()
    }
    // Also keyed on password. If the password is still empty the effect returns now and runs again
    // once it is set.
    LaunchedEffect(pendingOpenUid.value, store.password) {
        val id = pendingOpenUid.value ?: return@LaunchedEffect
        if (store.password.isEmpty()) return@LaunchedEffect
        // Changing the folder here also restarts the load effect that is keyed on store.folder.
        if (store.folder != Folder.Inbox) { store.folder = Folder.Inbox; store.items.clear(); store.load() }
        var m = store.items.firstOrNull { it.uid == id }
        // Checks up to 15 times, a second apart, so it gives up after about 15 seconds. Once the
        // message is found, return@repeat makes each remaining pass end immediately.
        repeat(15) { if (m != null) return@repeat; delay(1000); m = store.items.firstOrNull { it.uid == id } }
        // Cleared whether or not the message turned up, so a missing uid is not retried.
        pendingOpenUid.value = null
        m?.let { openMessage(it) }
    }

    // The tab is state outside the graph, so "home" hosts all four tabs and "detail" is the only
    // pushed route.
    NavHost(nav, startDestination = "home") {
        composable("home") {
            Scaffold(
                bottomBar = {
                    NavigationBar(containerColor = Theme.card, tonalElevation = 0.dp) {
                        // Each Tab supplies its label, a normal icon and a selected icon.
                        Tab.entries.forEach { t ->
                            NavigationBarItem(
                                selected = tab == t,
                                onClick = { tab = t },
                                icon = {
                                    BadgedBox(badge = {
                                        if (t == Tab.Mail && store.unread > 0) Badge(containerColor = Theme.primary) {
                                            // The count is capped for display: 150 unread shows
                                            // "99+" and 7 shows "7". At zero the badge is not
                                            // drawn.
                                            Text(if (store.unread > 99) "99+" else "${store.unread}", style = manrope(10.sp, FontWeight.ExtraBold))
                                        }
                                    }) { Icon(if (tab == t) t.selectedIcon else t.icon, contentDescription = t.label) }
                                },
                                label = { Text(t.label, style = manrope(12.sp, if (tab == t) FontWeight.ExtraBold else FontWeight.SemiBold)) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = Theme.primary, selectedTextColor = Theme.primary,
                                    indicatorColor = Theme.secondary, unselectedIconColor = Theme.mutedFg, unselectedTextColor = Theme.mutedFg,
                                ),
                            )
                        }
                    }
                },
                // Compose button, shown on the Mail tab unless access is view-only.
                floatingActionButton = {
                    AnimatedVisibility(
                        visible = tab == Tab.Mail && !session.viewOnly,
                        enter = scaleIn() + fadeIn(),
                        exit = scaleOut() + fadeOut(),
                    ) {
                        // A saved draft with content is reopened as it is, without adding a second
                        // signature. Otherwise a new draft starts with the signature.
                        ExtendedFloatingActionButton(
                            onClick = {
                                val saved = DraftBox.load(session.email)
                                resumable = saved != null && DraftBox.hasContent(saved)
                                draft = if (!resumable) withSignature(Draft()) else saved
                            },
                            shape = RoundedCornerShape(18.dp),
                            containerColor = Theme.primary,
                            contentColor = Theme.onPrimary,
                            content = ComposableSingletonsAppNavigation.composeButtonContent,
                        )
                    }
                },
                containerColor = Theme.background,
            ) { padding ->
                // The body is padded to the bottom bar's height.
                Box(
                    modifier = Modifier.padding(bottom = padding.calculateBottomPadding()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Tabs crossfade when switching.
                    AnimatedContent(targetState = tab, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "tabs") { current ->
                    when (current) {
                        // The callbacks open a message, jump to Search, show a toast and open the
                        // account sheet.
                        Tab.Mail -> MailboxScreen(store, openMessage, { tab = Tab.Search }, { toast = it }, PaddingValues(0.dp), { showAccounts = true })
                        // Picking a new folder clears the open message and, through the load
                        // effect, reloads the list. Picking the current folder only returns to
                        // Mail.
                        Tab.Folders -> FoldersScreen(store, PaddingValues(0.dp)) { f -> if (store.folder != f) { store.folder = f; store.current = null }; tab = Tab.Mail }
                        Tab.Search -> SearchScreen(store, PaddingValues(0.dp), openMessage) { toast = it }
                        // Settings gets the same sign-out and account actions as the account
                        // sheet.
                        Tab.Settings -> SettingsScreen(store, PaddingValues(0.dp), onSignOut, addAccount, { showAccounts = true })
                    }
                    }
                    // Action toast, lifted higher on the Mail tab.
                    ToastOverlay(toast, { toast = null }, if (tab == Tab.Mail) 92.dp else 20.dp)
                }
            }
        }
        composable("detail") {
            Box(modifier = Modifier.fillMaxSize()) {
                // Each action either edits the store, navigates back, or sets draft to open the
                // compose sheet over this screen.
                MessageDetailScreen(store, { toast = it }) { action ->
                    when (action) {
                        is MessageAction.Back -> { store.current = null; nav.popBackStack() }
                        is MessageAction.Reply -> {
                            // Replies are always new, so resumable is false. If replyDraft returns
                            // null, draft stays null and no sheet opens.
                            resumable = false
                            draft = store.replyDraft(false)?.let { withSignature(it) }
                        }
                        is MessageAction.ReplyAll -> {
                            resumable = false
                            draft = store.replyDraft(true)?.let { withSignature(it) }
                        }
                        is MessageAction.Forward -> {
                            resumable = false
                            draft = store.forwardDraft()?.let { withSignature(it) }
                        }
                        is MessageAction.Update -> scope.launch {
                            // The change may set toast text. If it succeeded and also cleared
                            // store.current, the detail screen pops back to the list.
                            mailboxFlowUpdate(store, action, nav, toastState)
                        }
                    }
                }
                // The detail screen raises its toast to 96 dp, since it has no bottom bar padding.
                ToastOverlay(toast, { toast = null }, 96.dp)
            }
        }
    }

    if (showAccounts) {
        // The account sheet is drawn over both routes while showAccounts is true.
        AccountSheet(
            onClose = { showAccounts = false },
            onSelect = { chosen ->
                showAccounts = false
                // Switching only changes the active account.
                if (chosen != Accounts.active) Accounts.switchTo(chosen)
            },
            onAdd = addAccount,
            onRemove = removeAccount,
        )
    }
    // A view-only session never shows ComposeSheet, even if a draft somehow gets set.
    draft?.let { d ->
        if (session.viewOnly) return@let
        // Sending goes through store.send. Only onSent clears the draft and posts the "Message
        // sent" toast.
        ComposeSheet(
            session = session,
            initial = d,
            resumable = resumable,
            onClose = { draft = null },
            onSend = { sent -> store.send(sent) },
            onSent = { draft = null; toast = "Message sent" },
        )
    }
}
