/*
 * Starts the app by loading the persisted stores, turning on edge-to-edge drawing and composing
 * the themed navigation graph. The system bar style follows Theme.dark. Extras from the launching
 * intent choose which message and account open first.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Accounts
import app.ixverix.fudwgzw95qz4eut6nvt88.data.DraftBox
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailNotifier
import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailSignature
import app.ixverix.fudwgzw95qz4eut6nvt88.data.Vault
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.navigation.AppNavigation
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppTheme
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.Theme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Load the saved preferences, drafts, accounts and signature, and open the vault that
        // keeps mailbox passwords, before composing the UI.
        AppPrefs.init(applicationContext)
        DraftBox.init(applicationContext)
        Accounts.init(applicationContext)
        MailSignature.init(applicationContext)
        Vault.init(applicationContext)
        // This first call uses the default bar styles; the effect below calls it again with styles
        // that match the theme.
        enableEdgeToEdge()
        setContent {
            AppTheme {
                val dark = Theme.dark
                // Keyed on dark, so the effect reruns and restyles both bars whenever the theme
                // flips. Both styles keep the bar backgrounds transparent.
                LaunchedEffect(dark) {
                    val bar = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                              else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
                }
                // Extras from a notification tap: the message uid and the account slot to open.
                val openUid = intent?.getLongExtra(MailNotifier.EXTRA_UID, -1L) ?: -1L
                // Null when the extra is absent; both values are read from the intent this
                // activity was started with.
                val openSlot = intent?.getStringExtra(MailNotifier.EXTRA_SLOT)
                AppNavigation(openUid, openSlot)
            }
        }
    }
}
