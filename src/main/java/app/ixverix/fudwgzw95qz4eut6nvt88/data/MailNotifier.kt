/*
 * Posts new-mail alerts. post checks the permission and quiet hours, makes sure the channel
 * exists, then builds one notification per message. Tapping a notification opens MainActivity with
 * the message uid and account slot as extras.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.ixverix.fudwgzw95qz4eut6nvt88.MainActivity
import app.ixverix.fudwgzw95qz4eut6nvt88.R
import app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme.AppPrefs

// Posts new-mail notifications, one per message for up to four messages, each
// opening the message in its account.
object MailNotifier {

    private const val CHANNEL_ID = "new_mail"
    const val EXTRA_UID = "open_uid"
    const val EXTRA_SLOT = "open_slot"

    fun ensureChannel(context: Context) {
        // Channels exist only from Android O. Creating an existing channel again is harmless, so
        // post calls this every time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ch = NotificationChannel(
            CHANNEL_ID, "New mail", NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Alerts when new email arrives" }
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.createNotificationChannel(ch)
    }

    /**
     * Before Android 13 posting needs no runtime permission, so this is true there.
     */
    fun granted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    fun post(context: Context, items: List<MailSummary>, account: Account?) {
        if (!granted(context)) return
        if (AppPrefs.quietHoursActiveNow()) return
        ensureChannel(context)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return
        // With no account the slot is empty. Each id hashes "slot:uid", so the same message in the
        // same account reuses its notification and request code and replaces it instead of
        // stacking. Messages past the fourth get nothing.
        val slot = account?.slot ?: ""

        // Up to 4 individual notifications.
        items.take(4).forEach { s ->
            val id = (slot + ":" + s.uid).hashCode()
            val open = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_UID, s.uid)
                putExtra(EXTRA_SLOT, slot)
            }
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching earlier intent.
            val pi = PendingIntent.getActivity(
                context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val b = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(if (s.fromName.isNotBlank()) s.fromName else s.fromEmail)
                .setContentText(s.subject)
                .setCategory(NotificationCompat.CATEGORY_EMAIL)
            // The account address shows only when several accounts exist, to tell them apart.
            if (account != null && Accounts.multiple) {
                b.setSubText(account.email)
            }
            b.setAutoCancel(true).setContentIntent(pi)
            // A failure on one notification is swallowed, so the remaining items still post.
            runCatching { nm.notify(id, b.build()) }
        }
    }
}
