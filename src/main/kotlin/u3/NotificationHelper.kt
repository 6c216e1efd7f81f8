package u3

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.teltario.filemanager.R

/** Notifications of the app on its default channel. */
object NotificationHelper {
    const val CHANNEL_ID = "default_notification_channel_id"

    /** A builder on the default channel, which is made first when the device has none yet. */
    fun create(context: Context, notificationManager: NotificationManager): NotificationCompat.Builder {
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.file_manager), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(context, CHANNEL_ID).setOngoing(true).setOnlyAlertOnce(true)
    }
}
